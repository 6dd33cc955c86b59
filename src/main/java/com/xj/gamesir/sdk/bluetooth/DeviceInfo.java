/*
 * Immutable record of one entry parsed by InputInfoUtils; vendor and product are already converted
 * from hex to int, and are 0 when no ID line came before the name.
 */
package com.xj.gamesir.sdk.bluetooth;

/**
 * /proc/bus/input/devices 中的一个输入设备：名字、厂商号和产品号
 */
public class DeviceInfo {

	private String name;
	private int vendor;
	private int product;

	public DeviceInfo(String name, int vendor, int product) {
		this.name = name;
		this.vendor = vendor;
		this.product = product;
	}

	public String getName() {
		return name;
	}

	public int getVendor() {
		return vendor;
	}

	public int getProduct() {
		return product;
	}
}
