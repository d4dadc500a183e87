package com.nortazo.wowvideoapp.data;

import android.content.Context;

import com.nortazo.wowvideoapp.R;
import com.nortazo.wowvideoapp.caching.Book;
import com.nortazo.wowvideoapp.caching.CachedBookRepository;
import com.nortazo.wowvideoapp.download.backendapi.WOWApiModel;
import com.nortazo.wowvideoapp.download.backendapi.WOWBooksRestClient;
import com.nortazo.wowvideoapp.settings.preferences.PreferenceStore;

import e.a.h_2;

import f.f_2;
import f.g_2;
import f.x.c.l;

/**
 * Repository for book-related data retrieval.
 * Manages access to both cached and remote book data.
 */
public final class BookRepository {
   private final Context context;
   /**
    * Both are reached through getValue and built by the factories set in the constructor from
    * context.
    */
   private final f_2 prefs$delegate;
   private final f_2 bookStore$delegate;

   private final PreferenceStore getPrefs() {
      return (PreferenceStore) this.prefs$delegate.getValue();
   }

   private final CachedBookRepository getBookStore() {
      return (CachedBookRepository) this.bookStore$delegate.getValue();
   }

   public final Context getContext() {
      return this.context;
   }

   public final Integer getLastSelectedBookId() {
      // A missing key gives null rather than a default of 0, so callers can tell that no book was
      // selected.
      return this.getPrefs().contains2(R.string.SharedPrefsLastSelectedBookKey)
            ? Integer.valueOf(this.getPrefs().getInt2(R.string.SharedPrefsLastSelectedBookKey)) : null;
   }

   public final void setLastSelectedBookId(Integer bookId) {
      // Null removes the key, so getLastSelectedBookId returns null afterwards.
      if (bookId == null) {
         this.getPrefs().remove2(R.string.SharedPrefsLastSelectedBookKey);
      } else {
         this.getPrefs().putInt2(R.string.SharedPrefsLastSelectedBookKey, bookId);
      }

   }

   /**
    * Null when no book is selected.
    */
   public final h_2<Book> getCachedBook() {
      Integer bookId = this.getLastSelectedBookId();
      h_2<Book> book;
      if (bookId == null) {
         book = null;
      } else {
         book = this.getBookStore().observeCachedBook(bookId.intValue());
      }

      return book;
   }

   /**
    * Null when no book is selected.
    */
   public final h_2<Book> getRemoteBook() {
      Integer bookId = this.getLastSelectedBookId();
      h_2<Book> book;
      if (bookId == null) {
         book = null;
      } else {
         book = this.fetchBook(bookId.intValue());
      }

      return book;
   }

   public final h_2<Book> fetchBook(int bookId) {
      // falls back to the cached book when the request fails
      h_2<Book> book = (new WOWBooksRestClient(this.context)).getBook(bookId)
         .r(remoteBook -> this.getBookStore().observeFreshBook(remoteBook))
         .E(error -> this.getBookStore().observeCachedBook(bookId));
      l.d(book, "bookRestClient.getBook(b\u2026ookId)\n                })");
      return book;
   }

   /**
    * Emits the refreshed book together with a flag telling whether its
    * subscription date differs from the cached one.
    */
   public final h_2<f.k<Book, Boolean>> getBookWithStatus() {
      Integer lastBookId = this.getLastSelectedBookId();
      // Null when no book is selected.
      if (lastBookId == null) {
         return null;
      }

      int bookId = lastBookId;
      // The stored book and the backend book are fetched for the same id and paired, so the stored
      // subscription date can be compared with the fresh one.
      return e.a.a0.a.a(this.getBookStore().observeCachedBook(bookId), new WOWBooksRestClient(this.context).getBook(bookId))
         .Q(e.a.b0.a.b())
         .r(pair -> {
            Book cachedBook = (Book) pair.a();
            WOWApiModel.Book refreshedBook = (WOWApiModel.Book) pair.b();
            CachedBookRepository bookStore = this.getBookStore();
            return bookStore.observeFreshBook(refreshedBook).B(book -> {
               // Compares the stored book's subscription date with the date parsed from the
               // backend string. The flag is true only when they differ.
               boolean subscriptionChanged = !l.a(this.getBookStore().getSubscriptionDate(cachedBook),
                     WOWApiModel.INSTANCE.parseBackendDate(refreshedBook.getSubscribed()));
               return new f.k<>(book, subscriptionChanged);
            });
         });
   }

   public BookRepository(Context context) {
      super();
      l.e(context, "context");
      this.context = context;
      // Each factory calls getContext, so the store is tied to the context given here.
      this.prefs$delegate = g_2.a(new f.x.b.a<PreferenceStore>() {
         @Override
         public final PreferenceStore invoke() {
            return new PreferenceStore(BookRepository.this.getContext());
         }
      });
      this.bookStore$delegate = g_2.a(new f.x.b.a<CachedBookRepository>() {
         @Override
         public final CachedBookRepository invoke() {
            return new CachedBookRepository(BookRepository.this.getContext());
         }
      });
   }
}
