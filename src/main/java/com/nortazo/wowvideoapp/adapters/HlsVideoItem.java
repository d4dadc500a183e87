package com.nortazo.wowvideoapp.adapters;

import android.content.Context;

import com.google.android.exoplayer2.upstream.j0;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * HLS video item with no live state, duration or start position. Duration and start are always 0.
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
    public boolean isLive() {
        return false;
    }

    @Override
    public boolean isPlaceholder() {
        return false;
    }

    @Override
    public String getLabel(int index) {
        // Always null, whatever the index.
        return null;
    }

    @Override
    public String getTitle(boolean z) {
        return this.title;
    }

    @Override
    public String getVideoId() {
        return this.videoId;
    }

    @Override
    public long getDuration(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return 0L;
    }

    @Override
    public int getStartPosition() {
        return 0;
    }

    @Override
    public d.b.a.a.n1.t createMediaSource(VideoItem.MediaSourcePreparer mediaSourcePreparer, j0 transferListener) {
        return VideoItem.VideoItemDefaults.createMediaSource(this, mediaSourcePreparer, transferListener);
    }

    // Default-arguments constructor: the title falls back to "Hls Video" when bit 4 of the mask is set
    public HlsVideoItem(String videoId, String hlsUri, String title, int mask, DefaultConstructorMarker marker) {
        this(videoId, hlsUri, (mask & 4) != 0 ? "Hls Video" : title);
    }
}
