/*
 * Removes cached videos by queueing removal jobs on the DownloadRepository instance obtained for
 * the given context. Removing one video returns the repository's Single unchanged. Removing many
 * takes a Single list, turns each video into its own removal stream, merges them, and completes
 * once every removal has emitted its result.
 */
package com.nortazo.wowvideoapp.adapters;

import android.content.Context;

import com.nortazo.wowvideoapp.caching.CachedVideo;
import com.nortazo.wowvideoapp.storage.DownloadRepository;

import io.reactivex.Completable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class VideoRemoverImpl implements VideoRemover {
    private final Context context;
    /**
     * Set once in the constructor, which throws if getInstance returns null.
     */
    private final DownloadRepository videoDownloader;

    public VideoRemoverImpl(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        DownloadRepository instance = DownloadRepository.getInstance(context);
        Intrinsics.checkNotNull(instance);
        this.videoDownloader = instance;
    }

    /**
     * Wraps removeVideo as an Observable so that flatMap in removeAllVideos can merge the
     * removals.
     */
    private static final ObservableSource removeVideoCompletable(VideoRemoverImpl videoRemoverImpl, CachedVideo cachedVideo) {
        Intrinsics.checkNotNullParameter(videoRemoverImpl, "this$0");
        Intrinsics.checkNotNullParameter(cachedVideo, "video");
        return videoRemoverImpl.removeVideo(cachedVideo).toObservable();
    }

    @Override
    public Single<String> removeVideo(CachedVideo cachedVideo) {
        Intrinsics.checkNotNullParameter(cachedVideo, "video");
        Single<String> removeSingle = this.videoDownloader.enqueueVideoRemove(cachedVideo);
        Intrinsics.checkNotNullExpressionValue(removeSingle, "videoDownloader.enqueueVideoRemove(video)");
        return removeSingle;
    }

    public Completable removeAllVideos(Single<List<CachedVideo>> videosSingle) {
        Intrinsics.checkNotNullParameter(videosSingle, "videosSingle");
        // flatMap runs the removals without a fixed order, and toList waits for all of them. An
        // empty list completes at once, and an error from any removal ends the Completable with
        // that error.
        Completable removal = Completable.fromSingle(videosSingle.flattenAsObservable(list -> asIterable(list)).flatMap(video -> removeVideoCompletable(this, video)).toList());
        Intrinsics.checkNotNullExpressionValue(removal, "fromSingle(\n            \u2026              }.toList())");
        return removal;
    }

    /**
     * Returns the list itself as the Iterable that flattenAsObservable emits item by item.
     */
    private static final Iterable<CachedVideo> asIterable(List<CachedVideo> list) {
        Intrinsics.checkNotNullParameter(list, "allVideos");
        return list;
    }
}
