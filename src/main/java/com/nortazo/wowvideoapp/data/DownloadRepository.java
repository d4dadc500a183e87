/*
 * Serves cached downloads and books, keeping the last loaded lists in fields so later calls can
 * reuse them instead of reading storage. Each loader wraps the stored list in Single.just unless
 * nothing has been loaded yet or force is true; in that case it queries storage and records the
 * result on success. loadFilteredDownloads adds a case-insensitive type filter on top of the video
 * loader. The fields are written from whichever thread the Single succeeds on.
 */
package com.nortazo.wowvideoapp.data;

import android.content.Context;

import com.nortazo.wowvideoapp.caching.Book;
import com.nortazo.wowvideoapp.caching.CacheHelper;
import com.nortazo.wowvideoapp.caching.CachedBookRepository;
import com.nortazo.wowvideoapp.caching.CachedVideo;

import io.reactivex.Single;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class DownloadRepository {
     private final Context context;
     /**
      * Null until the first successful load; only a forced reload replaces it.
      */
     private List<CachedVideo> cachedVideos;
     private List<Book> cachedBooks;

    public DownloadRepository(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

     private Single<List<CachedVideo>> loadDownloads(boolean force) {
        List cachedVideos = this.cachedVideos;
        Single<List<CachedVideo>> videosSingle;
        if (cachedVideos == null || force) {
            // The field is set only on success, so a failed query leaves the previous list, or
            // null, in place and the next call queries again.
            videosSingle = (new CacheHelper(this.context)).observeCompleteDownloads().doOnSuccess((list) -> this.cachedVideos = list);
            Intrinsics.checkNotNullExpressionValue(videosSingle, "{\n\n            VideoCach…             }\n\n        }");
        } else {
            videosSingle = Single.just(cachedVideos);
            Intrinsics.checkNotNullExpressionValue(videosSingle, "{\n            Single.jus…adedVideosList)\n        }");
        }
        return videosSingle;
     }

     public final Single<List<Book>> loadBooks(boolean force) {
        List cachedBooks = this.cachedBooks;
        Single<List<Book>> booksSingle;
        if (cachedBooks == null || force) {
            booksSingle = (new CachedBookRepository(this.context)).observeCachedBooks().doOnSuccess((list) -> this.cachedBooks = list);
            Intrinsics.checkNotNullExpressionValue(booksSingle, "{\n\n            BookCache…            }\n\n        }");
        } else {
            booksSingle = Single.just(cachedBooks);
            Intrinsics.checkNotNullExpressionValue(booksSingle, "{\n            Single.jus…achedBooksList)\n        }");
        }

        return booksSingle;
     }

    public final Single<List<CachedVideo>> loadFilteredDownloads(boolean force, Set<String> excluded) {
        return loadDownloads(force)
                .map(list -> filterExcluded(list, excluded));
    }

    private List<CachedVideo> filterExcluded(List<? extends CachedVideo> all, Set<String> excluded) {
        // A null set disables filtering and returns the input list itself, which for a non-forced
        // call is the same list held in cachedVideos.
        if (excluded != null) {
            Collection destination = (Collection)(new ArrayList());
            for (Object element : all) {
                CachedVideo video = (CachedVideo)element;
                Iterator excludedIterator = excluded.iterator();
                boolean keepCurrent = true;
                while (excludedIterator.hasNext()) {
                    String element2 = (String)excludedIterator.next();
                    // Type matching ignores case, so an excluded "video" also removes "VIDEO"; a
                    // video matching any excluded entry is dropped.
                    if (StringsKt.equals(video.getType(), element2, true)) {
                        keepCurrent = false;
                    }
                }
                if (keepCurrent) {
                    destination.add(element);
                }
            }
            all = (List)destination;
        }
        return (List<CachedVideo>) all;
    }

}
