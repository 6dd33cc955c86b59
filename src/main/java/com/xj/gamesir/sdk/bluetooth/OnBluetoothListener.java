/*
 * One callback per Bluetooth event the SDK tracks: discovery start, end and results, bonding
 * changes, and HID and SPP connects and disconnects, each naming the device where one applies.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * 蓝牙系统广播的回调，由 BluetoothBroadcastReceiver 调用
 */
public interface OnBluetoothListener {

	void onDeviceFound(BluetoothDevice device);

	void onHidConnected(BluetoothDevice device);

	void onHidDisConnected(BluetoothDevice device);

	void onBondedSuccess(BluetoothDevice device);

	void onBondedFaild(BluetoothDevice device);

	void onUnBonded(BluetoothDevice device);

	void onSearchStart();

	void onSearchOver();

	void onSPPConnected(BluetoothDevice device);

	void onSPPDisConnected(BluetoothDevice device);
}
