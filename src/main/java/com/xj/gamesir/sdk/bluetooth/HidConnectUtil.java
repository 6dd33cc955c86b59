/*
 * Pairs, connects and unpairs gamepads through the system HID host profile. Every profile
 * operation first asks the adapter for a proxy; the answer arrives asynchronously, the callback
 * runs once, and the proxy is closed right after, so callbacks must finish their proxy work
 * synchronously. connect and unpairDevice reach hidden methods by reflection and only log
 * failures, so callers learn results from system broadcasts.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * 通过系统的 HID Host 协议（BluetoothProfile 4）绑定、连接、解绑手柄
 */
public class HidConnectUtil {

	/**
	 * BluetoothProfile.HID_HOST，旧版本 SDK 中没有公开
	 */
	private static final int INPUT_DEVICE = 4;

	private Context context;
	private BluetoothAdapter adapter;

	public HidConnectUtil(Context context) {
		this.context = context;
		this.adapter = BluetoothAdapter.getDefaultAdapter();
	}

	public interface GetHidConnectListListener {
		void getSuccess(ArrayList<BluetoothDevice> list);
	}

	private interface ProxyCallback {
		void onProxy(BluetoothProfile proxy);
	}

	/**
	 * 取得 HID Host 协议的代理；没有蓝牙适配器时什么也不做
	 */
	private void getProxy(final ProxyCallback callback) {
		// Without an adapter the callback never runs, so a listener such as getHidConnectList's
		// never hears back.
		if (adapter == null) {
			LogUtil.e(GamesirUtil.LOGTAG, "HidConnectUtil no bluetooth adapter");
			return;
		}
		adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
			@Override
			public void onServiceConnected(int profile, BluetoothProfile proxy) {
				callback.onProxy(proxy);
				// 用完即关闭，否则每次调用都留下一个到蓝牙服务的绑定
				adapter.closeProfileProxy(profile, proxy);
			}

			@Override
			public void onServiceDisconnected(int profile) {
			}
		}, INPUT_DEVICE);
	}

	/**
	 * 绑定（配对）设备，结果由 ACTION_BOND_STATE_CHANGED 广播告知
	 */
	public void pair(BluetoothDevice device) {
		LogUtil.d(GamesirUtil.LOGTAG, "HidConnectUtil pair " + device.getAddress());
		device.createBond();
	}

	/**
	 * 以 HID 模式连接已绑定的设备（connect 不是公开 API，反射调用），结果由 ACL 广播告知
	 */
	public void connect(final BluetoothDevice device) {
		getProxy(new ProxyCallback() {
			@Override
			public void onProxy(BluetoothProfile proxy) {
				try {
					// Looked up on the runtime proxy class; a missing method throws and is only
					// logged.
					Method method = proxy.getClass().getMethod("connect", BluetoothDevice.class);
					method.setAccessible(true);
					method.invoke(proxy, device);
					LogUtil.d(GamesirUtil.LOGTAG, "HidConnectUtil connect " + device.getAddress());
				} catch (Exception e) {
					LogUtil.e(GamesirUtil.LOGTAG, "HidConnectUtil connect " + e.toString());
				}
			}
		});
	}

	/**
	 * 解除绑定（removeBond 不是公开 API，反射调用）
	 */
	public void unpairDevice(BluetoothDevice device) {
		try {
			Method method = device.getClass().getMethod("removeBond");
			method.invoke(device);
		} catch (Exception e) {
			LogUtil.e(GamesirUtil.LOGTAG, "HidConnectUtil unpairDevice " + e.toString());
		}
	}

	/**
	 * 以 HID 模式连接着的设备列表，代理可用后回调
	 */
	public void getHidConnectList(final GetHidConnectListListener listener) {
		getProxy(new ProxyCallback() {
			@Override
			public void onProxy(BluetoothProfile proxy) {
				// Copied into a new ArrayList before the proxy is closed.
				listener.getSuccess(new ArrayList<BluetoothDevice>(proxy.getConnectedDevices()));
			}
		});
	}
}
