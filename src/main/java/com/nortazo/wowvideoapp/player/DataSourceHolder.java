package com.nortazo.wowvideoapp.player;

import com.google.android.exoplayer2.upstream.s;

import f.f_2;
import f.g_2;

/*
	Single, lazily created instance shared across the app.
 */
public final class DataSourceHolder
{
	public static final DataSourceHolder INSTANCE = new DataSourceHolder();

    private DataSourceHolder() {}

    /**
     * The value comes from DataSourceInitializer, and every getDataSource call reads this one
     * static field.
     */
    private static final f_2 dataSource = g_2.a(DataSourceInitializer.INSTANCE);

	public s getDataSource()
	{
		return (s) dataSource.getValue();
	}
}
