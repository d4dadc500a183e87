/*
 * Removes one cached video asynchronously and emits a string result as a Single.
 */
package com.nortazo.wowvideoapp.adapters;

import com.nortazo.wowvideoapp.caching.CachedVideo;

import io.reactivex.Single;

public interface VideoRemover {
    Single<String> removeVideo(CachedVideo cachedVideo);
}
