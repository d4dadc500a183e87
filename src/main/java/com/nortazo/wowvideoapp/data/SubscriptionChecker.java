/*
 * Decides whether a book's subscription is still active by comparing its subscription date with
 * the current day, both cut to midnight in the device's default time zone. Book-based checks read
 * the date through a new CachedBookRepository, and string-based checks have it parse the text. A
 * missing or unparseable date counts as not active.
 */
package com.nortazo.wowvideoapp.data;

import android.content.Context;

import com.nortazo.wowvideoapp.caching.Book;
import com.nortazo.wowvideoapp.caching.CachedBookRepository;

import kotlin.jvm.internal.Intrinsics;

import java.util.Calendar;
import java.util.Date;

/**
 * Utility for determining subscription validity based on book metadata and current time.
 */
public final class SubscriptionChecker {
   public static final SubscriptionChecker INSTANCE = new SubscriptionChecker();

   public final boolean isBookExpired(Book book, Context context) {
      Intrinsics.checkNotNullParameter(book, "book");
      Intrinsics.checkNotNullParameter(context, "context");
      return !this.isBookActive(book, context);
   }

   public final boolean isBookActive(Book book, Context context) {
      Intrinsics.checkNotNullParameter(book, "book");
      Intrinsics.checkNotNullParameter(context, "context");
      CachedBookRepository repository = new CachedBookRepository(context);
      // A new cache repository is built on every call, and a book with no subscription date is
      // reported inactive.
      return this.isActiveDate(repository.getSubscriptionDate(book));
   }

   public final boolean isActiveDate(Date date) {
      return date != null && !this.isDateExpired(date);
   }

   public final boolean isSubscriptionExpired(String subscriptionDate, int bookId, Context context) {
      Intrinsics.checkNotNullParameter(subscriptionDate, "subscriptionDate");
      Intrinsics.checkNotNullParameter(context, "context");
      Date parsedDate = new CachedBookRepository(context).parseSubscriptionDate(subscriptionDate, bookId);
      // An unparseable string gives null and is treated as expired.
      return parsedDate == null || this.isDateExpired(parsedDate);
   }

   public final boolean isDateExpired(Date date) {
      Intrinsics.checkNotNullParameter(date, "date");
      Date today = this.truncateToDay(this.now());
      // Only a day strictly before today is expired: a date of today at 23:00 truncates to today,
      // compares equal and is still active.
      return this.truncateToDay(date).compareTo(today) < 0;
   }

   private final Date now() {
      return new Date();
   }

   private final Date truncateToDay(Date now) {
      // Clears the millisecond, second, minute and hour-of-day fields, so two times on the same
      // calendar day become equal.
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(now);
      calendar.set(14, 0);
      calendar.set(13, 0);
      calendar.set(12, 0);
      calendar.set(11, 0);
      Date time = calendar.getTime();
      Intrinsics.checkNotNullExpressionValue(time, "calendar.time");
      return time;
   }

   private SubscriptionChecker() {
   }
}
