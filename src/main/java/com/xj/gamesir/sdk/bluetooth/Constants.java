/*
 * Fixed byte commands for the gamepad's light; the arrays are shared and mutable, so callers must
 * not change them.
 */
package com.xj.gamesir.sdk.bluetooth;

/**
 * 写给手柄的命令（GCM/BLE 写特征值）
 */
public class Constants {

	// 'L' 开头的灯光命令：1 开灯，0 关灯
	public static final byte[] CMD_LED_NO = new byte[] { 0x4C, 0x01 };
	public static final byte[] CMD_LED_OFF = new byte[] { 0x4C, 0x00 };
}
