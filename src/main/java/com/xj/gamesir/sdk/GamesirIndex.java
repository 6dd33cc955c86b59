/*
 * Hands out gamepad numbers 1 to 4 per device id and keeps each until removeGamapadIndex frees it,
 * so a freed number goes to the next new device.
 */
package com.xj.gamesir.sdk;

import android.util.SparseIntArray;

/**
 * 把设备id（InputDevice的id，或SPP/BLE连接发来的KEY_INDEX）对应到手柄序号1~4
 */
public class GamesirIndex {
	private static final int MAX_INDEX = 4;
	private static SparseIntArray indexes = new SparseIntArray();

	/**
	 * 第一次见到的设备取最小的空闲序号，之后一直是同一个；四个都被占用时为4
	 */
	public static synchronized int getGamapadIndex(int id) {
		// SparseIntArray answers 0 for an unknown id, so 0 means not yet assigned.
		int index = indexes.get(id);
		if (index != 0) {
			return index;
		}
		// Finds the lowest free number from 1 to 3; when all are taken it ends at 4, which is
		// stored only if no device holds 4 yet. Example: ids 7 and 9 hold 1 and 2; after 9 is
		// removed a new id 12 gets 2.
		for (index = 1; index < MAX_INDEX; index++) {
			if (indexes.indexOfValue(index) < 0) {
				break;
			}
		}
		if (indexes.indexOfValue(index) < 0) {
			indexes.put(id, index);
		}
		return index;
	}

	/**
	 * 释放设备占用的序号
	 */
	public static synchronized void removeGamapadIndex(int id) {
		indexes.delete(id);
	}
}
