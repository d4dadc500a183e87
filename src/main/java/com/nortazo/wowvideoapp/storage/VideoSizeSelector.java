/*
 * A Kotlin Function1 that returns a CachedVideo's size; StorageLimitChecker uses it to map
 * unfinished downloads to sizes before summing them.
 */
package com.nortazo.wowvideoapp.storage;

import com.nortazo.wowvideoapp.caching.CachedVideo;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class VideoSizeSelector extends Lambda<Long> implements Function1<CachedVideo, Long> {
    public static final VideoSizeSelector INSTANCE = new VideoSizeSelector();

    VideoSizeSelector() {
        super(1);
    }

    @Override
    public final Long invoke(CachedVideo video) {
        return video.getSize();
    }
}
