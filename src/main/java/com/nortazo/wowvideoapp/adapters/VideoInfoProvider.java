package com.nortazo.wowvideoapp.adapters;

import com.nortazo.wowvideoapp.caching.CachedVideo;

import e.a.h_2;

/**
 * Supplies a cached video's name, URL and download progress.
 */
public interface VideoInfoProvider {
    h_2<String> fetchVideoName(CachedVideo cachedVideo);

    h_2<String> fetchVideoUrl(CachedVideo cachedVideo);

    float getDownloadProgress(CachedVideo cachedVideo);
}
