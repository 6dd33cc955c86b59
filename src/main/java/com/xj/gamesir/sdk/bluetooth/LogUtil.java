/*
 * Thin wrapper over android.util.Log; isDebug is a shared static switch, off by default, and o
 * logs under GamesirUtil.LOGTAG.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.util.Log;

/**
 * 日志工具：d、i、o 仅在 isDebug 打开时输出，e 总是输出
 */
public class LogUtil {

	public static boolean isDebug = false;

	public static void d(String tag, String msg) {
		if (isDebug) {
			Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (isDebug) {
			Log.i(tag, msg);
		}
	}

	public static void o(String msg) {
		if (isDebug) {
			Log.d(GamesirUtil.LOGTAG, msg);
		}
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
