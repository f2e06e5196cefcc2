/*
 * Small helpers: a check of the stored GDPR forget value, and a mapper that turns null into
 * JSONObject.NULL.
 */
package com.igaworks.v2.core.support.util;

import android.content.Context;

import com.igaworks.v2.core.PreferenceStore;

import org.json.JSONObject;

public class CommonUtils {
	/** False once this user was forgotten (GdprForgetMe is 1). */
	public static boolean isRequestAllowed(Context context) {
		return PreferenceStore.getInstance(context, null).getLong("GdprForgetMe", 0L) != 1L;
	}

	public static Object toJsonValue(Object value) {
		// JSONObject.put with a plain null removes the key, while NULL keeps it as an explicit
		// JSON null.
		return value == null ? JSONObject.NULL : value;
	}
}
