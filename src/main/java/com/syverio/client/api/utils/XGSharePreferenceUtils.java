/*
 * Wrapper over one private SharedPreferences file; getInstance builds a fresh wrapper on each
 * call, while Android hands back the same preferences object for the same name.
 */
package com.syverio.client.api.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preferences file. Missing longs read 0, missing strings "".
 */
public class XGSharePreferenceUtils {
	private static final String SP_NAME = "syverio_sdk";

	private final SharedPreferences sp;

	private XGSharePreferenceUtils(Context context) {
		sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	public static XGSharePreferenceUtils getInstance(Context context) {
		return new XGSharePreferenceUtils(context);
	}

	public long getLongValue(String key) {
		return sp.getLong(key, 0L);
	}

	public void setLongValue(String key, long value) {
		// apply() updates memory at once and writes to disk in the background, so a read right
		// after already sees the value.
		sp.edit().putLong(key, value).apply();
	}

	public String getStringValue(String key) {
		return sp.getString(key, "");
	}

	public void setStringValue(String key, String value) {
		sp.edit().putString(key, value).apply();
	}
}
