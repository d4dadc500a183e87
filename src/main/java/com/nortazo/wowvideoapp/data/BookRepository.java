package com.nortazo.wowvideoapp.data;

import android.content.Context;

import com.nortazo.wowvideoapp.R;
import com.nortazo.wowvideoapp.caching.Book;
import com.nortazo.wowvideoapp.caching.CachedBookRepository;
import com.nortazo.wowvideoapp.download.backendapi.WOWApiModel;
import com.nortazo.wowvideoapp.download.backendapi.WOWBooksRestClient;
import com.nortazo.wowvideoapp.settings.preferences.PreferenceStore;

import io.reactivex.Observable;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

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
   private final Lazy prefs$delegate;
   private final Lazy bookStore$delegate;
   /**
    * The sorted list loadSortedBooks loaded last; null until a load has emitted.
    */
   private List<Book> loadedBooks;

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
      return this.getPrefs().contains(R.string.SharedPrefsLastSelectedBookKey)
            ? Integer.valueOf(this.getPrefs().getInt(R.string.SharedPrefsLastSelectedBookKey)) : null;
   }

   public final void setLastSelectedBookId(Integer bookId) {
      // Null removes the key, so getLastSelectedBookId returns null afterwards.
      if (bookId == null) {
         this.getPrefs().remove(R.string.SharedPrefsLastSelectedBookKey);
      } else {
         this.getPrefs().putInt(R.string.SharedPrefsLastSelectedBookKey, bookId);
      }

   }

   /**
    * Null when no book is selected.
    */
   public final Observable<Book> getCachedBook() {
      Integer bookId = this.getLastSelectedBookId();
      Observable<Book> book;
      if (bookId == null) {
         book = null;
      } else {
         book = this.getBookStore().observeCachedBook(bookId.intValue()).toObservable();
      }

      return book;
   }

   /**
    * Null when no book is selected.
    */
   public final Observable<Book> getRemoteBook() {
      Integer bookId = this.getLastSelectedBookId();
      Observable<Book> book;
      if (bookId == null) {
         book = null;
      } else {
         book = this.fetchBook(bookId.intValue());
      }

      return book;
   }

   public final Observable<Book> fetchBook(int bookId) {
      // falls back to the cached book when the request fails
      Observable<Book> book = (new WOWBooksRestClient(this.context)).getBook(bookId)
         .flatMapSingle(remoteBook -> this.getBookStore().observeFreshBook(remoteBook))
         .onErrorResumeNext((Throwable error) -> this.getBookStore().observeCachedBook(bookId).toObservable());
      Intrinsics.checkNotNullExpressionValue(book, "bookRestClient.getBook(b\u2026ookId)\n                })");
      return book;
   }

   /**
    * Emits the refreshed book together with a flag telling whether its
    * subscription date differs from the cached one.
    */
   public final Observable<kotlin.Pair<Book, Boolean>> getBookWithStatus() {
      Integer lastBookId = this.getLastSelectedBookId();
      // Null when no book is selected.
      if (lastBookId == null) {
         return null;
      }

      int bookId = lastBookId;
      // The stored book and the backend book are fetched for the same id and paired, so the stored
      // subscription date can be compared with the fresh one.
      return io.reactivex.rxkotlin.ObservablesKt.zipWith(this.getBookStore().observeCachedBook(bookId).toObservable(), new WOWBooksRestClient(this.context).getBook(bookId))
         .subscribeOn(io.reactivex.schedulers.Schedulers.io())
         .flatMapSingle(pair -> {
            Book cachedBook = (Book) pair.component1();
            WOWApiModel.Book refreshedBook = (WOWApiModel.Book) pair.component2();
            CachedBookRepository bookStore = this.getBookStore();
            return bookStore.observeFreshBook(refreshedBook).map(book -> {
               // Compares the stored book's subscription date with the date parsed from the
               // backend string. The flag is true only when they differ.
               boolean subscriptionChanged = !Intrinsics.areEqual(this.getBookStore().getSubscriptionDate(cachedBook),
                     WOWApiModel.INSTANCE.parseBackendDate(refreshedBook.getSubscribed()));
               return new kotlin.Pair<>(book, subscriptionChanged);
            });
         });
   }

   /**
    * Books from the backend, stored in the book cache and sorted by position. The list loaded last
    * is emitted again unless force is set or nothing is loaded yet.
    */
   public final Observable<List<Book>> loadSortedBooks(boolean force) {
      List<Book> books = this.loadedBooks;
      if (books != null && !force) {
         return Observable.just(books);
      }

      return new WOWBooksRestClient(this.context).getAllBooks()
         .flatMapSingle(remoteBooks -> this.getBookStore().observeFreshBooks(remoteBooks))
         .map(cachedBooks -> {
            // Books without a position were given the largest one, so they come last.
            List<Book> sortedBooks = new ArrayList<>(cachedBooks);
            sortedBooks.sort(Comparator.comparingInt(Book::getPosition));
            return sortedBooks;
         })
         .doOnNext(sortedBooks -> this.loadedBooks = sortedBooks);
   }

   /**
    * Puts the given book in place of the loaded book with the same id. The flag is true when one
    * was replaced, i.e. when the loaded list changed; the list is empty before any load.
    */
   public final Observable<kotlin.Pair<List<Book>, Boolean>> updateBook(Book book) {
      Intrinsics.checkNotNullParameter(book, "book");
      return Observable.fromCallable(() -> {
         List<Book> books = this.loadedBooks;
         if (books == null) {
            return new kotlin.Pair<List<Book>, Boolean>(new ArrayList<Book>(), false);
         }

         List<Book> updatedBooks = new ArrayList<>(books);
         boolean replaced = false;
         for (int index = 0; index < updatedBooks.size(); ++index) {
            if (updatedBooks.get(index).getBookId() == book.getBookId()) {
               updatedBooks.set(index, book);
               replaced = true;
            }
         }

         this.loadedBooks = updatedBooks;
         return new kotlin.Pair<List<Book>, Boolean>(updatedBooks, replaced);
      });
   }

   public BookRepository(Context context) {
      super();
      Intrinsics.checkNotNullParameter(context, "context");
      this.context = context;
      // Each factory calls getContext, so the store is tied to the context given here.
      this.prefs$delegate = LazyKt.lazy(new kotlin.jvm.functions.Function0<PreferenceStore>() {
         @Override
         public final PreferenceStore invoke() {
            return new PreferenceStore(BookRepository.this.getContext());
         }
      });
      this.bookStore$delegate = LazyKt.lazy(new kotlin.jvm.functions.Function0<CachedBookRepository>() {
         @Override
         public final CachedBookRepository invoke() {
            return new CachedBookRepository(BookRepository.this.getContext());
         }
      });
   }
}
