package com.nortazo.wowvideoapp.storage;

import com.nortazo.wowvideoapp.caching.CachedVideo;

import f.x.b.l;
import f.x.c.m;

/**
 * Maps a cached video to its size so a list of videos can be summed.
 */
final class VideoSizeSelector extends m<Long> implements l<CachedVideo, Long> {
    public static final VideoSizeSelector INSTANCE = new VideoSizeSelector();

    VideoSizeSelector() {
        super(1);
    }

    @Override
    public final Long f(CachedVideo video) {
        return video.getSize();
    }
}
