/*
 * Scans attached input devices and publishes in MyWindowManager whether a GameSir pad is present
 * and its name.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.content.Context;
import android.view.InputDevice;

import com.xj.gamesir.sdk.floatwindow.MyWindowManager;

/**
 * 查看已接入的输入设备（USB、2.4G 等），更新悬浮窗的连接状态
 */
public class InputDeviceUtil {

	/**
	 * 名字含 "gamesir"（不分大小写）的手柄或摇杆设备视为已连接
	 */
	public static void updateInputDeviceList(Context context) {
		boolean found = false;
		for (int id : InputDevice.getDeviceIds()) {
			InputDevice device = InputDevice.getDevice(id);
			if (device == null || device.getName() == null) {
				continue;
			}
			int sources = device.getSources();
			// Each source mask is compared whole, so a device must carry all bits of
			// SOURCE_GAMEPAD or of SOURCE_JOYSTICK.
			boolean isPad = (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
					|| (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
			if (isPad && device.getName().toLowerCase().contains("gamesir")) {
				// With several matches the last one seen wins; the name is left unchanged when
				// none match.
				MyWindowManager.conn_dev_name = device.getName();
				found = true;
			}
		}
		LogUtil.d(GamesirUtil.LOGTAG, "updateInputDeviceList usb connected = " + found);
		MyWindowManager.isUSBConnnected = found;
	}
}
