/*
 * Common contract for list entries that the adapter shows and the player plays, whether they come
 * from the cache or the API. Building playback works by double dispatch: an item's
 * prepareMediaSource passes the item itself to a MediaSourcePreparer, and VideoItemDefaults holds
 * that one-line forwarding for implementations to call.
 */
package com.nortazo.wowvideoapp.adapters;

import android.content.Context;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.TransferListener;

public interface VideoItem {
    long getDownloadSize(Context context);
    boolean isDownloaded();
    boolean isDownloading();
    String getThumbnailUri(int thumbScale);
    String getTitle(boolean compact);
    int getUnitPartNumber();
    String getId();

    MediaSource prepareMediaSource(MediaSourcePreparer preparer, TransferListener bandwidthMeter);

    public interface MediaSourcePreparer {
        /**
         * Builds the playback source for the given item; the implementation decides by the item's
         * class.
         */
        MediaSource prepare(VideoItem video, TransferListener bandwidthMeter);
    }

    final class VideoItemDefaults {
        public static MediaSource prepareMediaSource(final VideoItem videoItem, MediaSourcePreparer preparer, TransferListener bandwidthMeter) {
            return preparer.prepare(videoItem, bandwidthMeter);
        }
    }
}
