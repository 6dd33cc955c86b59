/*
 * Receives the whole list of gamepads found by a scan in one call.
 */
package com.xj.gamesir.sdk;

import java.util.ArrayList;

/**
 * 搜索手柄的结果回调
 */
public interface IScanDeviceListener {
	void scanCallback(ArrayList<FoundDevice> devices);
}
