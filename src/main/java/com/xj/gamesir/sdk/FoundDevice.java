/*
 * Wraps a scanned Bluetooth gamepad with an optional display name, signal strength and connection
 * status so it can travel between components inside an Intent. Writing and reading the Parcel must
 * keep the same field order: name, device, rssi, status. Callers pick a constructor: the named one
 * leaves connectStatus at 0, the other leaves the name null so getDeviceName falls back to the
 * device's own name.
 */
package com.xj.gamesir.sdk;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 搜索到的手柄，作为SPP_DEVICE参数在Intent中传递
 */
public class FoundDevice implements Parcelable {
	private String deviceName;
	private BluetoothDevice bluetoothDevice;
	private int deviceRssi;
	private int connectStatus;

	public FoundDevice(String name, BluetoothDevice bluetoothDevice, int rssi) {
		this.deviceName = name;
		this.bluetoothDevice = bluetoothDevice;
		this.deviceRssi = rssi;
	}

	public FoundDevice(BluetoothDevice bluetoothDevice, int rssi, int connectStatus) {
		this.bluetoothDevice = bluetoothDevice;
		this.deviceRssi = rssi;
		this.connectStatus = connectStatus;
	}

	protected FoundDevice(Parcel in) {
		deviceName = in.readString();
		// Uses BluetoothDevice's class loader so the nested Parcelable can be rebuilt.
		bluetoothDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
		deviceRssi = in.readInt();
		connectStatus = in.readInt();
	}

	public static final Creator<FoundDevice> CREATOR = new Creator<FoundDevice>() {
		@Override
		public FoundDevice createFromParcel(Parcel in) {
			return new FoundDevice(in);
		}

		@Override
		public FoundDevice[] newArray(int size) {
			return new FoundDevice[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(deviceName);
		dest.writeParcelable(bluetoothDevice, flags);
		dest.writeInt(deviceRssi);
		dest.writeInt(connectStatus);
	}

	public BluetoothDevice getBluetoothDevice() {
		return bluetoothDevice;
	}

	/**
	 * @return 给定的名字，没有给定时为设备自身的名字
	 */
	public String getDeviceName() {
		// Needs a non-null bluetoothDevice whenever no name was given.
		return deviceName != null ? deviceName : bluetoothDevice.getName();
	}

	/**
	 * Reads straight from bluetoothDevice, so it must not be null.
	 */
	public String getDeviceMac() {
		return bluetoothDevice.getAddress();
	}

	public int getDeviceRssi() {
		return deviceRssi;
	}

	public void setDeviceRssi(int deviceRssi) {
		this.deviceRssi = deviceRssi;
	}

	public int getConnectStatus() {
		return connectStatus;
	}

	public void setConnectStatus(int connectStatus) {
		this.connectStatus = connectStatus;
	}
}
