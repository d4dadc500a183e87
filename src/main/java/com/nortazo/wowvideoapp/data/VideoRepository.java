package com.nortazo.wowvideoapp.data;

import android.content.Context;

import com.nortazo.wowvideoapp.caching.Book;
import com.nortazo.wowvideoapp.download.backendapi.WOWApiModel;
import com.nortazo.wowvideoapp.download.backendapi.WOWVideosRestClient;

import e.a.h_2;

import f.d0.g_2;
import f.k;
import f.x.c.l;

import java.util.List;
import java.util.Set;

/**
 * Repository for accessing videos and book data with caching and filtering.
 */
public final class VideoRepository {
   /**
    * Id of the book whose videos are held. It is set together with videos and kept by clearVideos,
    * so isBookChanged still sees the last loaded book.
    */
   private Integer videosBookId;
   private List<WOWApiModel.Video> videos;
   private final BookRepository bookRepository;
   private final Context context;

   public final h_2<Book> getBook(boolean remoteBook) {
      h_2<Book> book;
      if (remoteBook) {
         book = this.bookRepository.getRemoteBook();
      } else {
         book = this.bookRepository.getCachedBook();
      }

      return book;
   }

   /**
    * The innermost sort runs first: position, then type, then unit number, then unit type.
    */
   private final List<WOWApiModel.Video> applyFilters(List<WOWApiModel.Video> videos) {
      ContentSorter sorter = ContentSorter.INSTANCE;
      return sorter.sortVideosByUnitType(sorter.sortVideosByUnitNumber(sorter.sortVideosByType(sorter.sortVideosByPosition(videos))));
   }

   /**
    * A held list is returned whatever bookId is passed. clearVideos must run before another book's
    * videos can load.
    */
   private final h_2<List<WOWApiModel.Video>> loadVideos(int bookId) {
      List<WOWApiModel.Video> cachedVideos = this.videos;
      h_2<List<WOWApiModel.Video>> observable;
      String expression;
      if (cachedVideos == null) {
         observable = (new WOWVideosRestClient(this.context)).getAllBookVideos(bookId)
            .B(list -> this.applyFilters(list))
            .m(list -> {
               this.videos = list;
               this.videosBookId = bookId;
            });
         expression = "{\n\n            val video\u2026              }\n        }";
      } else {
         observable = h_2.A(cachedVideos);
         expression = "{\n            Observable\u2026ust(videosList)\n        }";
      }

      l.d(observable, expression);
      return observable;
   }

   private final h_2<List<WOWApiModel.Video>> filteredVideos(int bookId, Set<String> excludeTypes) {
      h_2<List<WOWApiModel.Video>> observable = this.loadVideos(bookId);
      // A null set skips filtering and returns the loaded list unchanged.
      if (excludeTypes != null) {
         observable = observable.v(list -> list).q(video -> {
            // drop videos whose type matches any excluded type, ignoring case
            boolean include = true;
            for (String slug : excludeTypes) {
               if (g_2.h(video.getType(), slug, true)) {
                  include = false;
               }
            }

            return include;
         }).W().r().g();
         l.d(observable, "{\n            allVideosO\u2026vable().cache()\n        }");
      }

      return observable;
   }

   /**
    * With no selected book this is never a change. A null videosBookId counts as a change.
    */
   private final boolean isBookChanged() {
      Integer lastBookId = this.bookRepository.getLastSelectedBookId();
      if (lastBookId != null) {
         Integer loadedBookId = this.videosBookId;
         if (loadedBookId == null || !l.a(loadedBookId, lastBookId)) {
            return true;
         }
      }

      return false;
   }

   public final void clearVideos() {
      this.videos = null;
   }

   /**
    * The parameter is the set of video types to exclude. Returns null when no book is selected.
    */
   public final h_2<List<WOWApiModel.Video>> videosForBookId(Set<String> videosForBookId) {
      Integer lastBookId = this.bookRepository.getLastSelectedBookId();
      return lastBookId == null ? null : this.filteredVideos(lastBookId, videosForBookId);
   }

   public final h_2<k<Book, Boolean>> getBookWithStatus() {
      return this.bookRepository.getBookWithStatus();
   }

   public final boolean needsRefresh() {
      return this.isBookChanged() || this.videos == null;
   }

   public VideoRepository(Context context) {
      super();
      l.e(context, "context");
      this.context = context;
      this.bookRepository = new BookRepository(this.context);
   }
}
