package com.nortazo.wowvideoapp.adapters;

import android.content.Context;

import com.google.android.exoplayer2.upstream.j0;

/**
 * A playable list entry; ids must be unique within a list, as the adapter looks positions up by
 * id.
 */
public interface VideoItem {
    long getDownloadSize(Context context);
    boolean isDownloaded();
    boolean isDownloading();
    /**
     * thumbScale is the thumbnail view width in pixels as laid out.
     */
    String getThumbnailUri(int thumbScale);
    String getTitle(boolean compact);
    int getUnitPartNumber();
    String getId();

    d.b.a.a.n1.t prepareMediaSource(MediaSourcePreparer preparer, j0 bandwidthMeter);

    public interface MediaSourcePreparer {
        d.b.a.a.n1.t prepare(VideoItem video, j0 bandwidthMeter);
    }

    final class VideoItemDefaults {
        /**
         * Shared by implementations so the preparer decides the media source by item type.
         */
        public static d.b.a.a.n1.t prepareMediaSource(final VideoItem videoItem, MediaSourcePreparer preparer, j0 bandwidthMeter) {
            return preparer.prepare(videoItem, bandwidthMeter);
        }
    }
}
