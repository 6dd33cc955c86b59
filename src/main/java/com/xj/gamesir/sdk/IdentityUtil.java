/*
 * Reads the device's ANDROID_ID from secure settings and turns a null result into an empty string,
 * so callers never get null.
 */
package com.xj.gamesir.sdk;

import android.content.Context;
import android.provider.Settings;

/**
 * 设备标识
 */
public class IdentityUtil {
	/**
	 * @return 设备的ANDROID_ID，没有时为""
	 */
	public static String getIdentity(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}
}
