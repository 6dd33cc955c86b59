/*
 * Static touchpad state: per-button circles, the button currently driving the right joystick, and
 * the first touch point with a latch for the jitter zone. All state is process-wide and
 * unsynchronized.
 */
package com.xj.gamesir.sdk.bluetooth.ble;

import android.util.SparseArray;

/**
 * 触摸板状态，坐标在每个轴上为0~512
 */
public class Gamesir {

	// 每个按键的圆心、半径、右摇杆比例(百分比)、防抖范围
	private static SparseArray<int[]> buttons = new SparseArray<int[]>();
	private static int currentButton = -1;
	private static int nowPressedButtonIndex = 0;
	private static int firstX, firstY;
	private static boolean movedOut = false;

	public static void clearButtons() {
		buttons.clear();
		currentButton = -1;
	}

	public static void setButton(int id, int x, int y, int r, int rightjoystickratio, int jit) {
		buttons.put(id, new int[] { x, y, r, rightjoystickratio, jit });
	}

	public static void setCurrentButton(int id) {
		currentButton = id;
	}

	/**
	 * @return 触摸点所在圆的按键id，不在任何按键内为-1
	 */
	public static int touchpadTouchPoint(int x, int y) {
		// Buttons are checked in ascending id, so where circles overlap the lowest id wins; long
		// math avoids int overflow when squaring.
		for (int i = 0; i < buttons.size(); i++) {
			int[] button = buttons.valueAt(i);
			long dx = x - button[0];
			long dy = y - button[1];
			if (dx * dx + dy * dy <= (long) button[2] * button[2]) {
				return buttons.keyAt(i);
			}
		}
		return -1;
	}

	public static void setNowPressedButtonIndex(int index) {
		nowPressedButtonIndex = index;
	}

	public static void resetNowPressedStatus() {
		nowPressedButtonIndex = 0;
	}

	public static void setFirstPoint(int x, int y) {
		firstX = x;
		firstY = y;
	}

	/**
	 * 触摸点离第一个点超过当前按键的防抖范围后为true，直到resetIgnoredStatus
	 */
	public static boolean isMoveOutIgnoredArea(int x, int y) {
		// Once true it stays true until resetIgnoredStatus; with no current button the range is 0,
		// so any move counts. Example: jit 10, first point (100,100): (106,108) is 100 away
		// squared, not beyond; (107,108) gives 113 and latches.
		if (!movedOut) {
			int[] button = buttons.get(currentButton);
			int jit = button == null ? 0 : button[4];
			long dx = x - firstX;
			long dy = y - firstY;
			movedOut = dx * dx + dy * dy > (long) jit * jit;
		}
		return movedOut;
	}

	public static void resetIgnoredStatus() {
		movedOut = false;
	}

	/**
	 * 触摸点相对按键圆心的偏移除以半径，乘以右摇杆比例，限制在-1~1；-1或未知按键为{0,0}
	 */
	public static float[] translatePoint(int x, int y, int id) {
		int[] button = buttons.get(id);
		// Radius 0 is excluded so the scale below never divides by zero.
		if (id == -1 || button == null || button[2] == 0) {
			return new float[] { 0, 0 };
		}
		// Example: centre (256,256), r 100, ratio 50 gives scale 0.005, so x 356 gives 0.5 and x
		// 556 gives 1.5, clamped to 1.
		float scale = button[3] / 100f / button[2];
		return new float[] { clamp((x - button[0]) * scale), clamp((y - button[1]) * scale) };
	}

	private static float clamp(float v) {
		return Math.max(-1f, Math.min(1f, v));
	}
}
