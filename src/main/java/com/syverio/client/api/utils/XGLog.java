/*
 * Thin wrapper over android.util.Log; every level logs under the one SyverioSDK tag.
 */
package com.syverio.client.api.utils;

import android.util.Log;

/**
 * The SDK's log, all under one tag.
 */
public class XGLog {
	private static final String TAG = "SyverioSDK";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(String msg, Throwable e) {
		// Passing the Throwable adds its stack trace to the log entry.
		Log.e(TAG, msg, e);
	}
}
