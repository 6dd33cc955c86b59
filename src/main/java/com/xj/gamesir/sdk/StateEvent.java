/*
 * Pairs a connection state code with the FoundDevice it concerns; the device reference may be null
 * when never set.
 */
package com.xj.gamesir.sdk;

/**
 * 连接状态事件：状态码及相关的设备
 */
public class StateEvent {
	private int state;
	private FoundDevice foundDevice;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public FoundDevice getFoundDevice() {
		return foundDevice;
	}

	public void setFoundDevice(FoundDevice foundDevice) {
		this.foundDevice = foundDevice;
	}
}
