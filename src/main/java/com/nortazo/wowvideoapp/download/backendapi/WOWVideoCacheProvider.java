/*
 * Declares what a video cache must offer: lists of cached records (all, unfinished and complete),
 * notices keyed by file path as a file starts downloading, finishes with its date and size, or is
 * removed, and decryption of a record's HLS or download URI.
 */
package com.nortazo.wowvideoapp.download.backendapi;

import com.nortazo.wowvideoapp.caching.CachedVideo;

import java.util.Date;
import java.util.List;

public interface WOWVideoCacheProvider {
    List<CachedVideo> cachedVideosList();
    List<CachedVideo> unfinishedDownloads();
    List<CachedVideo> completeDownloads();
    void notifyVideoFileRemoved(String filePath);
    void notifyVideoFileDownloading(String filePath);
    void notifyVideoFileDownloaded(String filePath, Date dateDownloaded, long fileSize);
    String decryptVideoHlsUri(CachedVideo videoRecord);
    String decryptVideoDownloadUri(CachedVideo videoRecord);
}
