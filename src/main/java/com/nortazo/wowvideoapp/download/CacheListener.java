package com.nortazo.wowvideoapp.download;

/**
 * Callbacks keyed by video id for changes to cached videos and for their download progress.
 */
public interface CacheListener {
    void onUpserted(String videoId);
    void onRemoved(String videoId);
    void onProgressChanged(String videoId, int progress);
    void onDownloaded(String videoId);
    void onDownloading(String videoId);
    void onStateChanged(String videoId);
}
