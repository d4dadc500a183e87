package com.nortazo.wowvideoapp.adapters;

import android.content.Context;

import com.nortazo.wowvideoapp.caching.CachedVideo;
import com.nortazo.wowvideoapp.storage.DownloadRepository;

import e.a.b_2;
import e.a.k;
import e.a.n;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class VideoRemoverImpl implements VideoRemover {
    private final Context context;
    private final DownloadRepository videoDownloader;

    /**
     * Fails fast if the repository singleton cannot be obtained, so later calls never see a null
     * repository.
     */
    public VideoRemoverImpl(Context context2) {
        Intrinsics.checkNotNullParameter(context2, "context");
        this.context = context2;
        DownloadRepository instance = DownloadRepository.getInstance(context2);
        Intrinsics.checkNotNull(instance);
        this.videoDownloader = instance;
    }

    /**
     * Turns a single removal into a completable, so removeAllVideos can merge many removals.
     */
    private static final k removeVideoCompletable(VideoRemoverImpl videoRemoverImpl, CachedVideo cachedVideo) {
        Intrinsics.checkNotNullParameter(videoRemoverImpl, "this$0");
        Intrinsics.checkNotNullParameter(cachedVideo, "video");
        return videoRemoverImpl.removeVideo(cachedVideo).r();
    }

    @Override
    public n<String> removeVideo(CachedVideo cachedVideo) {
        Intrinsics.checkNotNullParameter(cachedVideo, "video");
        n<String> removeSingle = this.videoDownloader.enqueueVideoRemove(cachedVideo);
        Intrinsics.checkNotNullExpressionValue(removeSingle, "videoDownloader.enqueueVideoRemove(video)");
        return removeSingle;
    }

    public b_2 removeAllVideos(n<List<CachedVideo>> videosSingle) {
        Intrinsics.checkNotNullParameter(videosSingle, "videosSingle");
        // Flattens the list into single videos, removes each, and completes once every removal
        // completes. An empty list completes at once.
        b_2 d2 = b_2.d(videosSingle.h(list -> asIterable(list)).r(video -> removeVideoCompletable(this, video)).W());
        Intrinsics.checkNotNullExpressionValue(d2, "fromSingle(\n            \u2026              }.toList())");
        return d2;
    }

    private static final Iterable asIterable(List list) {
        Intrinsics.checkNotNullParameter(list, "allVideos");
        return list;
    }
}
