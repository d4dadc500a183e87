/*
 * Chooses how an item is played. Cached items go to the download tracker; API items get an HLS
 * source when their links have an HLS URI and otherwise a default source from the adaptive URI;
 * HlsVideoItem gets an HLS source from its own URI. Items of any other class yield null. Items
 * reach prepare through their own prepareMediaSource, which passes themselves in.
 */
package com.nortazo.wowvideoapp.adapters;

import android.content.Context;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.nortazo.wowvideoapp.caching.CachedVideo;
import com.nortazo.wowvideoapp.download.backendapi.WOWApiResourceResolver;
import com.nortazo.wowvideoapp.storage.DownloadTracker;

public final class VideoMediaSourceFactory implements VideoItem.MediaSourcePreparer {

    private final DownloadTracker downloadTracker;
    private final Context context;

    public VideoMediaSourceFactory(
            DownloadTracker downloadTracker,
            Context context
    ) {
        this.downloadTracker = downloadTracker;
        this.context = context;
    }

    private MediaSource createApiSource(ApiVideoItem video, TransferListener bandwidthMeter) {
        String uri = WOWApiResourceResolver.INSTANCE.extractHlsStreamingUri(video.getVideo().getLinks());
        MediaSource source;
        // A null HLS URI falls back to the adaptive link, picked with the help of the context;
        // this fallback source is created without the bandwidth listener.
        if (uri != null) {
            source = downloadTracker.createHlsSource(uri, bandwidthMeter);
        } else {
            String adaptiveUri = WOWApiResourceResolver.INSTANCE.extractAdaptiveStreamingUri(context, video.getVideo().getLinks());
            source = downloadTracker.createDefaultSource(adaptiveUri);
        }
        return source;
    }

    @Override
    public MediaSource prepare(VideoItem video, TransferListener bandwidthMeter) {
        // Checked in order with CachedVideo first, so a cached record is played through the
        // tracker before any stream from links is considered.
        return video instanceof CachedVideo ?
                downloadTracker.createMediaSource((CachedVideo) video, bandwidthMeter) :
                video instanceof ApiVideoItem ?
                        createApiSource((ApiVideoItem)video, bandwidthMeter) :
                        video instanceof HlsVideoItem ?
                                downloadTracker.createHlsSource(((HlsVideoItem)video).getHlsUri(), bandwidthMeter) :
                                null;
    }
}
