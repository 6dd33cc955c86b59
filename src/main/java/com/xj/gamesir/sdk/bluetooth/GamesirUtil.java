/*
 * Static helpers for the SDK: checkIntegrationSDK() checks that the host app holds the needed
 * permissions and declares the needed services, and logs the first one missing.
 * checkHidDeviceName() filters device names, and printCallStack() logs recent callers.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.xj.gamesir.sdk.bluetooth.ble.BluetoothBLeService;
import com.xj.gamesir.sdk.floatwindow.FloatWindowService;

public class GamesirUtil {
	
	public static String LOGTAG = "gamesir";
	
	/**
	 * Returns true when the package manager resolves an explicit intent for cls to at least one
	 * service, which requires that service to be declared for the app.
	 */
	private static boolean hasService(Context context, Class cls) {
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(context, cls);
		int size = pm.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY).size();
		if (size > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * The match ignores case: the name must contain gamesir and contain neither ble nor gcm, and a
	 * null or empty name gives false. Example: GameSir-G3 passes, GameSir BLE does not.
	 */
	public static boolean checkHidDeviceName(String name) {
		return !TextUtils.isEmpty(name) && name.toLowerCase().contains("gamesir") && !name.toLowerCase().contains("ble") &&!name.toLowerCase().contains("gcm");
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, so each call logs only one
	 * problem. BluetoothBLeService is checked only when FloatWindowService is present.
	 */
	public static void checkIntegrationSDK(Context context) {
		if (!hasPermission(context, "android.permission.BLUETOOTH")) {
			Log.e(LOGTAG, "has not get android.permission.BLUETOOTH");
			return;
		}
		if (!hasPermission(context, "android.permission.BLUETOOTH_ADMIN")) {
			Log.e(LOGTAG, "has not get android.permission.BLUETOOTH_ADMIN");
		} else if (!hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION")) {
			Log.e(LOGTAG, "has not get android.permission.ACCESS_COARSE_LOCATION");
		} else if (!hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
			Log.e(LOGTAG, "has not get android.permission.ACCESS_FINE_LOCATION");
		} else if (!hasPermission(context, "android.permission.SYSTEM_ALERT_WINDOW")) {
			Log.e(LOGTAG, "has not get android.permission.SYSTEM_ALERT_WINDOW");
		} else if (!hasPermission(context, "android.permission.INTERNET")) {
			Log.e(LOGTAG, "has not get android.permission.INTERNET");
		} else {
			if (!hasService(context, GamesirService.class)) {
				Log.e(LOGTAG, "has not get com.xj.gamesir.sdk.bluetooth.GamesirService");
				return;
			}
			if (hasService(context, FloatWindowService.class)) {
				if (!hasService(context, BluetoothBLeService.class)) {
					LogUtil.e(LOGTAG, "has not get com.xj.gamesir.sdk.bluetooth.ble.BluetoothBLeService");
				}
			} else {
				Log.e(LOGTAG, "has not get com.xj.gamesir.sdk.floatwindow.FloatWindowService");
			}
		}
	}
	
	public static boolean hasPermission(Context context, String permission) {
		// checkCallingOrSelfPermission also counts the permissions of the calling process when
		// this runs during an IPC call.
		if (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
		} else {
			return false;
		}
		return true;
	}
	
	public static void printCallStack() {
		StackTraceElement[] sts = new Throwable().getStackTrace();
		if (sts != null) {
			// Frame 0 is this method, so the loop starts at 1 and logs at most four callers, and
			// fewer when the stack is shallow.
			int stop = 5 > sts.length ? sts.length : 5;
			String t = "callstack:\n";
			for (int i = 1; i < stop; i++) {
				t = t + sts[i].getClassName() + "/" +  sts[i].getFileName() + "/" + sts[i].getMethodName() + "\n";
			}
			LogUtil.d(LOGTAG, t);
		}
	}

}
