/*
 * Started service that begins an SPP connection through BluetoothInstance when given an Intent
 * with a SPP_DEVICE extra, and closes the current connector when destroyed. It offers no binding.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.xj.gamesir.sdk.FoundDevice;

/**
 * SPP 连接服务：startService 带 SPP_DEVICE 时连接该手柄，stopService 时断开
 */
public class GamesirService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Intents without the extra are ignored.
			FoundDevice device = intent.getParcelableExtra("SPP_DEVICE");
			if (device != null) {
				LogUtil.d(GamesirUtil.LOGTAG, "GamesirService onStartCommand connect " + device.getDeviceMac());
				BluetoothInstance.getInstance().connectToSpp(this, device);
			}
		}
		// The system does not recreate the service on its own after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		LogUtil.d(GamesirUtil.LOGTAG, "dis--> 2 --> GamesirService onDestroy");
		GamesirBTConnector connector = BluetoothInstance.getInstance().getBTConnector();
		if (connector != null) {
			connector.close();
		}
		super.onDestroy();
	}
}
