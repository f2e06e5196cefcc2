package com.igaworks.v2.core.support.util;

import android.content.Context;
import android.util.Log;

public class SdkLogger {
	/** level is android.util.Log's priority (2 verbose to 6 error). */
	public static void log(Context context, String tag, String message, int level, boolean flag) {
		Log.println(level, tag, message);
	}
}
