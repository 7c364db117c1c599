/*
 * Writes error logs only in debug builds; release builds drop the message.
 */
package com.belvaren.recordercall.utils;

import android.util.Log;

import com.belvaren.recordercall.BuildConfig;

public class Debug {
	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.e(tag, msg);
		}
	}
}
