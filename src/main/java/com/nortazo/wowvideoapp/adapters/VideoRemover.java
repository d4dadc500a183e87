package com.nortazo.wowvideoapp.adapters;

import com.nortazo.wowvideoapp.caching.CachedVideo;

import e.a.n;

/**
 * Removes one cached video, emitting a string result.
 */
public interface VideoRemover {
    n<String> removeVideo(CachedVideo cachedVideo);
}
