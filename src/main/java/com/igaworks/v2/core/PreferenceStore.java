package com.igaworks.v2.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's saved values in one SharedPreferences file (the default one when no name is given).
 */
public class PreferenceStore {
	private SharedPreferences preferences;

	protected PreferenceStore() {
	}

	public static PreferenceStore getInstance(Context context, String name) {
		PreferenceStore store = new PreferenceStore();
		store.preferences = context.getSharedPreferences(name != null ? name : "adbrix_preferences", Context.MODE_PRIVATE);
		return store;
	}

	public void putLong(String key, long value) {
		preferences.edit().putLong(key, value).commit();
	}

	public long getLong(String key, long defaultValue) {
		return preferences.getLong(key, defaultValue);
	}
}
