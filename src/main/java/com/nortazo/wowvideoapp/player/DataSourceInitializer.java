/*
 * Kotlin initializer that builds a new DefaultBandwidthMeter each time invoke runs;
 * DataSourceHolder passes it to LazyKt.lazy, so the meter is created there once.
 */
package com.nortazo.wowvideoapp.player;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

import kotlin.jvm.internal.Lambda;

final class DataSourceInitializer extends Lambda<DefaultBandwidthMeter> implements kotlin.jvm.functions.Function0<DefaultBandwidthMeter>
{
	public static final DataSourceInitializer INSTANCE = new DataSourceInitializer();

    DataSourceInitializer() { super(0); }

	@Override
	public final DefaultBandwidthMeter invoke()
	{
		return new DefaultBandwidthMeter();
	}
}
