/*
 * Callbacks for per-video download events, keyed by video id, with an integer reason on failure.
 */
package com.nortazo.wowvideoapp.download;

public interface CacheListener {
    void onDownloadRemoved(String videoId);
    void onDownloadCompleted(String videoId);
    void onDownloadFailed(String videoId, int failureReason);
    void onBytesTransferred(String videoId);
    void onDownloading(String videoId);
    void onTransferStarted(String videoId);
}
