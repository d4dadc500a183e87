/*
 * Reads and writes the app's default shared preferences, with each key given as a string resource
 * id that is resolved to its text before every access. Missing values come back as defaults: false
 * for booleans, -1 for ints, an empty string for strings and an empty set for string sets. Every
 * write or removal uses commit, so the change is saved synchronously before the method returns.
 */
package com.nortazo.wowvideoapp.settings.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashSet;
import java.util.Set;

/*
	Store of preferences.
 */
public final class PreferenceStore
{
	private final Context context;

    public PreferenceStore(Context context)
	{
		Intrinsics.checkNotNullParameter(context, "context");

		this.context = context;
	}

	private SharedPreferences getDefaultPrefs()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		Intrinsics.checkExpressionValueIsNotNull(prefs, "PreferenceManager.getDef\u2026ltSharedPreferences(this)");

		return prefs;
	}

	private SharedPreferences.Editor getEditor()
	{
		SharedPreferences.Editor edit = getDefaultPrefs().edit();

		Intrinsics.checkNotNullExpressionValue(edit, "getSharedPrefs().edit()");

		return edit;
	}

	/**
	 * An id that is not a string resource throws Resources.NotFoundException, and two ids with the
	 * same text share one preference.
	 */
	private String resolveKey(int keyStringId)
	{
		String s = context.getResources().getString(keyStringId);

		Intrinsics.checkNotNullExpressionValue(s, "context.resources.getString(keyStringId)");

		return s;
	}

    public final boolean contains(int keyStringId)
    {
            String key = resolveKey(keyStringId);

			return getDefaultPrefs().contains(key);
	}

	public final boolean getBoolean(int keyStringId)
	{
		String key = resolveKey(keyStringId);

		return getDefaultPrefs().getBoolean(key, false);
	}

	public final int getInt(int keyStringId)
	{
		String key = resolveKey(keyStringId);

		// A stored -1 looks the same as a missing key, so use contains to tell them apart.
		return getDefaultPrefs().getInt(key, -1);
	}

    public final String getString(int keyStringId)
    {
		String key = resolveKey(keyStringId);

		String s = getDefaultPrefs().getString(key, "");

		// Maps null to an empty string as well, so callers never get null.
		if (s == null) {
			s = "";
		}

		return s;
	}

	public final Set<String> getStringSet(int keyStringId)
	{
		String key = resolveKey(keyStringId);

		// When the key is missing, the empty default set is returned. Otherwise the stored set is
		// copied into a new HashSet, so callers can change the result without touching what the
		// preferences hold.
		Set hashSet = new HashSet();
		Set tempSet = getDefaultPrefs().getStringSet(key, hashSet);
		Set data = (Set) null;

		if (tempSet != null) {
			data = CollectionsKt.toHashSet(tempSet);
		}

		if (data != null) {
			hashSet = CollectionsKt.toHashSet(data);
		}

		return hashSet;
	}

	public final void remove(int keyStringId)
	{
		String key = resolveKey(keyStringId);

		// commit blocks until the change is written, and its boolean result is ignored here and in
		// the put methods below.
		getEditor().remove(key).commit();
	}

	public final void putBoolean(int keyStringId, boolean booleanValue)
	{
		String key = resolveKey(keyStringId);

		getEditor().putBoolean(key, booleanValue).commit();
	}

	public final void putInt(int keyStringId, int intValue)
	{
		String key = resolveKey(keyStringId);

		getEditor().putInt(key, intValue).commit();
	}

	public final void putString(int keyStringId, String stringValue)
	{
		Intrinsics.checkNotNullParameter(stringValue, "stringValue");

		String key = resolveKey(keyStringId);

		getEditor().putString(key, stringValue).commit();
	}

	public final void putStringSet(int keyStringId, Set<String> stringSet)
	{
		Intrinsics.checkNotNullParameter(stringSet, "stringSet");

		String key = resolveKey(keyStringId);

		getEditor().putStringSet(key, stringSet).commit();
	}
}
