/*
 * Parses the kernel's input device list into DeviceInfo records.
 */
package com.xj.gamesir.sdk.bluetooth;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 读取 /proc/bus/input/devices 中的输入设备列表
 */
public class InputInfoUtils {

	private static final String DEVICES_FILE = "/proc/bus/input/devices";

	/**
	 * 每个设备先有 "I:" 行（Vendor、Product 为十六进制），后有 "N: Name=" 行。读不到时返回空列表。
	 */
	public List<DeviceInfo> getInputDeviceList() {
		List<DeviceInfo> list = new ArrayList<>();
		Pattern idPattern = Pattern.compile("Vendor=([0-9a-fA-F]+)\\s+Product=([0-9a-fA-F]+)");
		// Any read error is logged and whatever was parsed so far is returned, so a failure can
		// yield a partial list.
		try (BufferedReader reader = new BufferedReader(new FileReader(DEVICES_FILE))) {
			int vendor = 0;
			int product = 0;
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("I:")) {
					Matcher matcher = idPattern.matcher(line);
					if (matcher.find()) {
						vendor = Integer.parseInt(matcher.group(1), 16);
						// Kept until the next I: line, so each N: line takes the IDs above it.
						// Example: Vendor=0a1b gives 2587.
						product = Integer.parseInt(matcher.group(2), 16);
					}
				} else if (line.startsWith("N:")) {
					// Everything after the first '=' with quotes removed: Name="Pad X" becomes Pad
					// X; a line without '=' is kept whole.
					String name = line.substring(line.indexOf('=') + 1).replace("\"", "");
					list.add(new DeviceInfo(name, vendor, product));
				}
			}
		} catch (Exception e) {
			LogUtil.e(GamesirUtil.LOGTAG, "getInputDeviceList " + e.toString());
		}
		return list;
	}
}
