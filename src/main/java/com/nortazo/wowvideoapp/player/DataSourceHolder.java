package com.nortazo.wowvideoapp.player;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

import kotlin.Lazy;
import kotlin.LazyKt;

/*
	Single, lazily created instance shared across the app.
 */
public final class DataSourceHolder
{
	public static final DataSourceHolder INSTANCE = new DataSourceHolder();

    private DataSourceHolder() {}

    /**
     * The value comes from DataSourceInitializer, and every getBandwidthMeter call reads this one
     * static field.
     */
    private static final Lazy bandwidthMeter = LazyKt.lazy(DataSourceInitializer.INSTANCE);

	public DefaultBandwidthMeter getBandwidthMeter()
	{
		return (DefaultBandwidthMeter) bandwidthMeter.getValue();
	}
}
