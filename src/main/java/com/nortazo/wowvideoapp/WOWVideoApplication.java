/*
 * Initializes SoLoader's native library loading at process start, then passes this application to
 * the CacheBroadcasts singleton's init.
 */
package com.nortazo.wowvideoapp;

import android.app.Application;

import com.facebook.soloader.SoLoader;
import com.nortazo.wowvideoapp.caching.CacheBroadcasts;

public final class WOWVideoApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SoLoader.init(this, false);
        CacheBroadcasts.INSTANCE.init(this);
    }
}
