/*
 * Opens a Bluetooth SPP link to one gamepad off the main thread, trying up to three times with a
 * pause after each failure. On success it records the device in BluetoothInstance, broadcasts
 * ACTION_SPP_CONNECTED and hands the socket's input stream to a GamesirDataParser thread. close
 * and stopRetryConnect may be called from another thread; they end the retry loop and close the
 * socket.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import com.xj.gamesir.sdk.FoundDevice;

import java.util.UUID;

/**
 * SPP 连接：在后台线程中打开到手柄的 RFCOMM 套接字，失败时重试几次，成功后由 GamesirDataParser 读取手柄数据
 */
public class GamesirBTConnector {

	private static final int MAX_RETRY = 3;
	private static final long RETRY_DELAY_MS = 500;

	private static boolean connected = false;

	private FoundDevice foundDevice;
	private String uuid;
	private Context context;
	// 在连接线程中赋值，在主线程中关闭
	private volatile BluetoothSocket socket;
	private volatile boolean retry = true;

	public GamesirBTConnector(FoundDevice foundDevice, String uuid, Context context) {
		this.foundDevice = foundDevice;
		this.uuid = uuid;
		this.context = context;
	}

	public static void setConnected(boolean isConnected) {
		connected = isConnected;
	}

	/**
	 * 在后台线程中连接
	 */
	public void execute() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				connect();
			}
		}).start();
	}

	private void connect() {
		BluetoothDevice device = foundDevice.getBluetoothDevice();
		// retry is read before every attempt, so stopRetryConnect takes effect between attempts;
		// at most 3 tries, 500 ms apart.
		for (int i = 0; i < MAX_RETRY && retry; i++) {
			try {
				LogUtil.d(GamesirUtil.LOGTAG, "3--> GamesirBTConnector connect " + device.getAddress() + " try " + i);
				socket = device.createRfcommSocketToServiceRecord(UUID.fromString(uuid));
				socket.connect();
				// Recorded before the broadcast so receivers already see the device as connected.
				BluetoothInstance.getInstance().putDeviceToConnectedDevice(device.getAddress());
				Intent intent = new Intent("ACTION_SPP_CONNECTED");
				intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
				context.sendBroadcast(intent);
				new Thread(new GamesirDataParser(device, socket.getInputStream(), context)).start();
				return;
			} catch (Exception e) {
				LogUtil.e(GamesirUtil.LOGTAG, "GamesirBTConnector connect fail " + e.toString());
				// Closes the failed socket before the next attempt creates a new one.
				closeSocket();
				try {
					Thread.sleep(RETRY_DELAY_MS);
				} catch (InterruptedException e1) {
					// An interrupt while waiting ends all retrying.
					return;
				}
			}
		}
	}

	/**
	 * 停止重试
	 */
	public void stopRetryConnect() {
		retry = false;
	}

	/**
	 * 关闭套接字，读取线程随之报告断开
	 */
	public void close() {
		stopRetryConnect();
		// Closing the socket also makes a blocking connect on the worker thread throw, and the
		// loop then sees retry false and stops.
		closeSocket();
	}

	private void closeSocket() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
			LogUtil.e(GamesirUtil.LOGTAG, "GamesirBTConnector close " + e.toString());
		}
	}
}
