/*
 * A VideoItem for a streamed HLS source, made from an id, an HLS URI and a title. Preparing its
 * media source is handed to VideoItem.VideoItemDefaults, with this item passed in. A second
 * constructor fills in a default title according to a bit mask.
 */
package com.nortazo.wowvideoapp.adapters;

import android.content.Context;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * HLS video item that is never downloaded and has no thumbnail. Download size and unit part number are always 0.
 */
public final class HlsVideoItem implements VideoItem, Serializable {
    private final String hlsUri;
    private final String title;
    private final String videoId;

    public HlsVideoItem(String videoId, String hlsUri, String title) {
        Intrinsics.checkNotNullParameter(videoId, "videoId");
        Intrinsics.checkNotNullParameter(hlsUri, "hlsUri");
        Intrinsics.checkNotNullParameter(title, "title");
        this.videoId = videoId;
        this.hlsUri = hlsUri;
        this.title = title;
    }

    public final String getHlsUri() {
        return this.hlsUri;
    }

    @Override
    public boolean isDownloaded() {
        return false;
    }

    @Override
    public boolean isDownloading() {
        return false;
    }

    @Override
    public String getThumbnailUri(int thumbScale) {
        // Always null, whatever the scale.
        return null;
    }

    @Override
    public String getTitle(boolean compact) {
        // The compact flag is ignored, so the short and the full title are the same.
        return this.title;
    }

    @Override
    public String getId() {
        return this.videoId;
    }

    @Override
    public long getDownloadSize(Context context) {
        // The context is only checked for null; the size does not depend on it.
        Intrinsics.checkNotNullParameter(context, "context");
        return 0L;
    }

    @Override
    public int getUnitPartNumber() {
        return 0;
    }

    @Override
    public MediaSource prepareMediaSource(VideoItem.MediaSourcePreparer mediaSourcePreparer, TransferListener transferListener) {
        // Passes this item, the preparer and the listener unchanged to the shared default
        // implementation.
        return VideoItem.VideoItemDefaults.prepareMediaSource(this, mediaSourcePreparer, transferListener);
    }

    // Default-arguments constructor: the title falls back to "Hls Video" when bit 4 of the mask is set
    public HlsVideoItem(String videoId, String hlsUri, String title, int mask, DefaultConstructorMarker marker) {
        // Example: with mask 5, 5 & 4 is 4, so the given title is replaced by "Hls Video"; with
        // mask 3, 3 & 4 is 0, so the given title is kept.
        this(videoId, hlsUri, (mask & 4) != 0 ? "Hls Video" : title);
    }
}
