package com.nortazo.wowvideoapp.adapters;

import com.nortazo.wowvideoapp.caching.CachedVideo;

import io.reactivex.Observable;

/**
 * Starts or observes a cached video's download and gives its progress.
 */
public interface VideoInfoProvider {
    Observable<String> observeDownload(CachedVideo cachedVideo);

    Observable<String> startDownload(CachedVideo cachedVideo);

    float getDownloadProgress(CachedVideo cachedVideo);
}
