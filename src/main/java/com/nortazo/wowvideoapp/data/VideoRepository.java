/*
 * Keeps one list of all videos of the selected book, sorted once after fetching, along with the id
 * of the book it was loaded for. videosForBookId loads or reuses that list and can drop videos of
 * chosen types. needsRefresh reports when the selected book differs or nothing is loaded, and
 * clearVideos drops the list so the next request fetches again. Book lookups are passed through to
 * a BookRepository.
 */
package com.nortazo.wowvideoapp.data;

import android.content.Context;

import com.nortazo.wowvideoapp.caching.Book;
import com.nortazo.wowvideoapp.download.backendapi.WOWApiModel;
import com.nortazo.wowvideoapp.download.backendapi.WOWVideosRestClient;

import io.reactivex.Observable;

import kotlin.text.StringsKt;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.Set;

/**
 * Repository for accessing videos and book data with caching and filtering.
 */
public final class VideoRepository {
   /**
    * Set together with videos when a fetch emits; clearVideos leaves it as it is.
    */
   private Integer videosBookId;
   private List<WOWApiModel.Video> videos;
   private final BookRepository bookRepository;
   private final Context context;

   public final Observable<Book> getBook(boolean remoteBook) {
      Observable<Book> book;
      if (remoteBook) {
         // Both branches return null when no book is selected.
         book = this.bookRepository.getRemoteBook();
      } else {
         book = this.bookRepository.getCachedBook();
      }

      return book;
   }

   private final List<WOWApiModel.Video> sortVideos(List<WOWApiModel.Video> videos) {
      ContentSorter sorter = ContentSorter.INSTANCE;
      // Sorts are applied in this order: position, type, unit number, then unit type.
      return sorter.sortVideosByUnitType(sorter.sortVideosByUnitNumber(sorter.sortVideosByType(sorter.sortVideosByPosition(videos))));
   }

   private final Observable<List<WOWApiModel.Video>> loadVideos(int bookId) {
      List<WOWApiModel.Video> cachedVideos = this.videos;
      Observable<List<WOWApiModel.Video>> observable;
      String expression;
      // A stored list is reused whatever bookId is given; only a fetch records the id.
      if (cachedVideos == null) {
         observable = (new WOWVideosRestClient(this.context)).getAllBookVideos(bookId)
            .map(list -> this.sortVideos(list))
            .doOnNext(list -> {
               this.videos = list;
               this.videosBookId = bookId;
            });
         expression = "{\n\n            val video\u2026              }\n        }";
      } else {
         observable = Observable.just(cachedVideos);
         expression = "{\n            Observable\u2026ust(videosList)\n        }";
      }

      Intrinsics.checkNotNullExpressionValue(observable, expression);
      return observable;
   }

   private final Observable<List<WOWApiModel.Video>> filteredVideos(int bookId, Set<String> excludeTypes) {
      Observable<List<WOWApiModel.Video>> observable = this.loadVideos(bookId);
      // A null set returns the loaded list unfiltered.
      if (excludeTypes != null) {
         observable = observable.flatMapIterable(list -> list).filter(video -> {
            // drop videos whose type matches any excluded type, ignoring case
            boolean include = true;
            for (String slug : excludeTypes) {
               // The match ignores case: with excluded type "intro", a video of type "Intro" is
               // dropped.
               if (StringsKt.equals(video.getType(), slug, true)) {
                  include = false;
               }
            }

            return include;
         }).toList().toObservable().cache();
         Intrinsics.checkNotNullExpressionValue(observable, "{\n            allVideosO\u2026vable().cache()\n        }");
      }

      return observable;
   }

   private final boolean isBookChanged() {
      Integer lastBookId = this.bookRepository.getLastSelectedBookId();
      if (lastBookId != null) {
         Integer loadedBookId = this.videosBookId;
         // True when a book is selected and no videos are loaded for it or they belong to another
         // book; false when no book is selected.
         if (loadedBookId == null || !Intrinsics.areEqual(loadedBookId, lastBookId)) {
            return true;
         }
      }

      return false;
   }

   public final void clearVideos() {
      this.videos = null;
   }

   public final Observable<List<WOWApiModel.Video>> videosForBookId(Set<String> videosForBookId) {
      Integer lastBookId = this.bookRepository.getLastSelectedBookId();
      // The parameter is the set of types to exclude, and null is returned when no book is
      // selected.
      return lastBookId == null ? null : this.filteredVideos(lastBookId, videosForBookId);
   }

   public final Observable<Pair<Book, Boolean>> getBookWithStatus() {
      return this.bookRepository.getBookWithStatus();
   }

   public final boolean needsRefresh() {
      return this.isBookChanged() || this.videos == null;
   }

   public VideoRepository(Context context) {
      super();
      Intrinsics.checkNotNullParameter(context, "context");
      this.context = context;
      this.bookRepository = new BookRepository(this.context);
   }
}
