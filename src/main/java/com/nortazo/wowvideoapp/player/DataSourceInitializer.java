package com.nortazo.wowvideoapp.player;

import com.google.android.exoplayer2.upstream.s;

import f.x.c.m;

final class DataSourceInitializer extends m<s> implements f.x.b.a<s>
{
	public static final DataSourceInitializer INSTANCE = new DataSourceInitializer();

    DataSourceInitializer() { super(0); }

	/**
	 * Returns a new instance on each call. Sharing is left to DataSourceHolder.
	 */
	@Override
	public final s invoke()
	{
		return new s();
	}
}
