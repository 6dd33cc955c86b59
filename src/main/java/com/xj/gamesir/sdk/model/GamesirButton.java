/*
 * Bit flags for pad buttons: each value() is one power of two, so buttons combine by OR. For
 * example, 64 | 128 = 192 holds exactly BUTTON_A and BUTTON_B.
 */
package com.xj.gamesir.sdk.model;

/**
 * 手柄按键，每个按键占一位，与CodeReceiverHelper.getCodeByIndex给SPP/BLE按键位置的码相同
 */
public enum GamesirButton {
	BUTTON_UP(1),
	BUTTON_DOWN(2),
	BUTTON_LEFT(4),
	BUTTON_RIGHT(8),
	BUTTON_SELECT(16),
	BUTTON_START(32),
	BUTTON_A(64),
	BUTTON_B(128),
	BUTTON_X(256),
	BUTTON_Y(512),
	BUTTON_L1(1024),
	BUTTON_R1(2048),
	BUTTON_L2(4096),
	BUTTON_R2(8192),
	BUTTON_THUMBL(16384),
	BUTTON_THUMBR(32768),
	/**
	 * The bits jump here: C is 1<<28 and Z is 1<<29, leaving bits 16 to 27 unused by this enum.
	 */
	BUTTON_C(268435456),
	BUTTON_Z(536870912);

	private final int value;

	GamesirButton(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
