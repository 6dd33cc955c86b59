/*
 * Bound service that keeps one BLE GATT client to a gamepad. A client binds, calls initialize,
 * then connect with an address. Once connected, a pipe and a GamesirDataParser thread are started
 * and services are discovered; every notifying characteristic is switched on, and each
 * notification's bytes are written into the pipe for the parser. The last writable characteristic
 * found is kept for writeData and Alert. Unbinding closes the GATT client and stops the parser.
 */
package com.xj.gamesir.sdk.bluetooth.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.xj.gamesir.sdk.GamesirIndex;
import com.xj.gamesir.sdk.bluetooth.BluetoothInstance;
import com.xj.gamesir.sdk.bluetooth.GamesirDataParser;
import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.LogUtil;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.UUID;

/**
 * GCM（BLE）连接服务：连接手柄的 GATT，打开通知，通知中的手柄数据与 SPP 格式相同，交给 GamesirDataParser 解析后广播
 */
public class BluetoothBLeService extends Service {

	/**
	 * 通知开关描述符（Client Characteristic Configuration）
	 */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Static, so it stays readable through getGamesirName after the service is gone; empty until a
	 * device connects.
	 */
	private static String gamesirName = "";

	private final IBinder binder = new LocalBinder();
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothGatt bluetoothGatt;
	private BluetoothGattCharacteristic writeCharacteristic;
	/**
	 * Write end of the pipe; null whenever no parser is running, which makes writeReport drop
	 * data.
	 */
	private PipedOutputStream reportSink;
	private GamesirDataParser dataParser;
	/**
	 * Key released from GamesirIndex when the parser stops; taken from the pipe's read end.
	 */
	private int reportIndex;

	public class LocalBinder extends Binder {
		public BluetoothBLeService getService() {
			return BluetoothBLeService.this;
		}
	}

	public static String getGamesirName() {
		return gamesirName;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Releases the GATT client and the parser when the last client unbinds.
		close();
		return super.onUnbind(intent);
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			BluetoothDevice device = gatt.getDevice();
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				LogUtil.d(GamesirUtil.LOGTAG, "BLE connected " + device.getAddress());
				// A device without a name is stored as empty, not null.
				gamesirName = device.getName() == null ? "" : device.getName();
				// Started before discovery because notifications are only enabled after discovery,
				// so the pipe exists before any report arrives.
				startParser(device);
				gatt.discoverServices();
				BluetoothInstance.getInstance().setBleConnectMac(device.getAddress());
				Intent intent = new Intent("ACTION_BLE_CONNECTED");
				intent.putExtra("BLE_DEVICE_NAME", gamesirName);
				sendBroadcast(intent);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				LogUtil.d(GamesirUtil.LOGTAG, "BLE disconnected " + device.getAddress());
				stopParser();
				// Cleared so writeData refuses until services are found again.
				writeCharacteristic = null;
				Intent intent = new Intent("ACTION_BLE_DISCONNECTED");
				// Unlike the connect broadcast, this name may be null.
				intent.putExtra("BLE_DEVICE_NAME", device.getName());
				sendBroadcast(intent);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				LogUtil.e(GamesirUtil.LOGTAG, "BLE onServicesDiscovered status " + status);
				return;
			}
			for (BluetoothGattService service : gatt.getServices()) {
				for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
					int properties = characteristic.getProperties();
					// Any characteristic that can notify is enabled both locally and on the
					// gamepad through its configuration descriptor; the descriptor write is what
					// makes a BLE device start sending.
					if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
						gatt.setCharacteristicNotification(characteristic, true);
						BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
						if (descriptor != null) {
							descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							gatt.writeDescriptor(descriptor);
						}
					}
					// Every writable characteristic overwrites the previous choice, so the last
					// one in discovery order is used.
					if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
						writeCharacteristic = characteristic;
					}
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Older callback form that reads the value from the characteristic; both forms feed
			// the same pipe.
			writeReport(characteristic.getValue());
		}

		// API 33 及以上的回调，值不再放在特征值里
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			writeReport(value);
		}
	};

	private void writeReport(byte[] value) {
		try {
			// Reports that arrive while no parser runs, or with no value, are dropped.
			if (reportSink != null && value != null) {
				reportSink.write(value);
				// Flushed so the reader thread is woken for each report.
				reportSink.flush();
			}
		} catch (IOException e) {
			LogUtil.e(GamesirUtil.LOGTAG, "BLE report " + e.toString());
		}
	}

	/**
	 * 手柄数据经管道交给 GamesirDataParser，在其线程中解析并广播 KEY_CODE_FROM_SERVICE_SDK
	 */
	private void startParser(BluetoothDevice device) {
		// A second connection first tears down the previous pipe and parser.
		stopParser();
		try {
			// 1024-byte buffer; if the parser falls behind, writes block until it reads.
			PipedInputStream reportSource = new PipedInputStream(1024);
			reportSink = new PipedOutputStream(reportSource);
			reportIndex = reportSource.hashCode();
			dataParser = new GamesirDataParser(device, reportSource, this);
			new Thread(dataParser).start();
		} catch (IOException e) {
			LogUtil.e(GamesirUtil.LOGTAG, "BLE startParser " + e.toString());
		}
	}

	private void stopParser() {
		if (dataParser != null) {
			// The flag tells the parser thread to stop; closing the write end below also gives its
			// reader end-of-stream once the buffer drains.
			dataParser.isRunning = false;
			dataParser = null;
			GamesirIndex.removeGamapadIndex(reportIndex);
		}
		if (reportSink != null) {
			try {
				reportSink.close();
			} catch (IOException e) {
				LogUtil.e(GamesirUtil.LOGTAG, "BLE stopParser " + e.toString());
			}
			reportSink = null;
		}
	}

	/**
	 * 没有蓝牙适配器时返回 false
	 */
	public boolean initialize() {
		if (bluetoothManager == null) {
			// Cached after the first call, so initialize can be repeated.
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		}
		if (bluetoothManager != null) {
			bluetoothAdapter = bluetoothManager.getAdapter();
		}
		if (bluetoothAdapter == null) {
			LogUtil.e(GamesirUtil.LOGTAG, "BLE initialize: no bluetooth adapter");
			return false;
		}
		return true;
	}

	public boolean connect(String address) {
		if (bluetoothAdapter == null || address == null) {
			LogUtil.e(GamesirUtil.LOGTAG, "BLE connect: adapter not initialized or no address");
			return false;
		}
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		if (bluetoothGatt != null) {
			// Only one GATT client is kept; the previous one is released before a new connect.
			bluetoothGatt.close();
		}
		LogUtil.d(GamesirUtil.LOGTAG, "BLE connect " + address);
		// autoConnect false makes a direct connect attempt; the result comes through gattCallback.
		bluetoothGatt = device.connectGatt(this, false, gattCallback);
		// True only means the attempt started.
		return bluetoothGatt != null;
	}

	public void disconnect() {
		if (bluetoothGatt != null) {
			// Keeps the client object; the disconnect state callback stops the parser and clears
			// the write characteristic.
			bluetoothGatt.disconnect();
		}
	}

	private void close() {
		if (bluetoothGatt != null) {
			bluetoothGatt.close();
			bluetoothGatt = null;
		}
		stopParser();
	}

	public List<BluetoothDevice> getConnectedBleDeviceList() {
		if (bluetoothManager == null) {
			// Null, not an empty list, before initialize has run.
			return null;
		}
		return bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
	}

	public boolean writeData(byte[] data) {
		// False until a connection has been made and a writable characteristic found.
		if (bluetoothGatt == null || writeCharacteristic == null) {
			LogUtil.e(GamesirUtil.LOGTAG, "BLE writeData: not connected");
			return false;
		}
		writeCharacteristic.setValue(data);
		// Returns whether the write was queued, not whether the gamepad received it.
		return bluetoothGatt.writeCharacteristic(writeCharacteristic);
	}

	/**
	 * 震动：Vibrate 打包的值（左 << 16 | 右 << 8 | 时长）按三个字节写给手柄
	 */
	public void Alert(int value) {
		// Only the low 8 bits of each part survive the casts. Example: left 0x40, right 0x20, time
		// 0x10 packs to 0x402010 and is sent as 0x40, 0x20, 0x10.
		writeData(new byte[] { (byte) (value >> 16), (byte) (value >> 8), (byte) value });
	}
}
