/*
 * Wraps a LocalBroadcastManager to publish video cache state changes (upserted, removed,
 * downloaded, downloading) as in-process intents carrying the video id, and to register receivers
 * for them. `init` must run before any register, unregister or send call, because all of them use
 * the static manager it sets. `registerForUpdates` hears all four actions, while
 * `registerForDownloads` hears only removed and downloaded. `getChangedVideoId` reads the id back
 * out of a received intent.
 */
package com.nortazo.wowvideoapp.caching;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class CacheBroadcasts {
    public static final CacheBroadcasts INSTANCE = new CacheBroadcasts();

    private CacheBroadcasts() {}

    private final static String
            CHANGED_VIDEO_ID_KEY = "ChangedVideoId",
            UPSERTED = "CacheStateChangedVideoUpserted",
            REMOVED = "CacheStateChangedVideoRemoved",
            DOWNLOADED = "CacheStateChangedVideoDownloaded",
            DOWNLOADING = "CacheStateChangedVideoDownloading";

    /**
     * Static, so the manager set through `INSTANCE.init` is shared by every call. Until `init`
     * runs it is null, and the other methods would throw NullPointerException.
     */
    private static LocalBroadcastManager localBroadcastManager;

    public void init(final Context context) {
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    public void registerForUpdates(final BroadcastReceiver broadcastReceiver) {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UPSERTED);
        intentFilter.addAction(REMOVED);
        intentFilter.addAction(DOWNLOADED);
        intentFilter.addAction(DOWNLOADING);
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * For receivers that only care about finished or removed downloads, not in-progress or upsert
     * events.
     */
    public void registerForDownloads(final BroadcastReceiver broadcastReceiver) {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(REMOVED);
        intentFilter.addAction(DOWNLOADED);
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    public void unregister(final BroadcastReceiver broadcastReceiver) {
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    public void sendUpserted(final String videoId) {
        final Intent intent = new Intent(UPSERTED);
        intent.putExtra(CHANGED_VIDEO_ID_KEY, videoId);
        localBroadcastManager.sendBroadcast(intent);
    }

    public void sendRemoved(final String videoId) {
        final Intent intent = new Intent(REMOVED);
        intent.putExtra(CHANGED_VIDEO_ID_KEY, videoId);
        localBroadcastManager.sendBroadcast(intent);
    }

    public void sendDownloaded(final String videoId) {
        final Intent intent = new Intent(DOWNLOADED);
        intent.putExtra(CHANGED_VIDEO_ID_KEY, videoId);
        localBroadcastManager.sendBroadcast(intent);
    }

    public void sendDownloading(final String videoId) {
        final Intent intent = new Intent(DOWNLOADING);
        intent.putExtra(CHANGED_VIDEO_ID_KEY, videoId);
        localBroadcastManager.sendBroadcast(intent);
    }

    public String getChangedVideoId(final Intent intent) {
        // A null intent, or one sent without the id extra, yields null.
        return intent == null ? null : intent.getStringExtra(CHANGED_VIDEO_ID_KEY);
    }
}
