package com.nortazo.wowvideoapp.adapters;

import com.nortazo.wowvideoapp.caching.CachedVideo;

import io.reactivex.Observable;

/**
 * Supplies a cached video's name, URL and download progress.
 */
public interface VideoInfoProvider {
    Observable<String> fetchVideoName(CachedVideo cachedVideo);

    Observable<String> fetchVideoUrl(CachedVideo cachedVideo);

    float getDownloadProgress(CachedVideo cachedVideo);
}
