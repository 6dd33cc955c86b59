/*
 * Takes a BLE pad through the SDK on Robolectric's Bluetooth shadows: a scan finds it by name and
 * a GATT link is opened. The shadow then acts as the pad by offering a service and pushing
 * characteristic changes. The game's vibrate and LED commands are read back as written bytes.
 * Connection states reach the listener as numbers that the test awaits through waitFor. A second
 * scan checks that stopping it early still ends its scan time.
 */
package com.xj.gamesir.sdk.bluetooth;

import static com.xj.gamesir.sdk.bluetooth.BtTestSupport.app;
import static com.xj.gamesir.sdk.bluetooth.BtTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.xj.gamesir.sdk.InputInterceptor;
import com.xj.gamesir.sdk.bluetooth.ble.BluetoothBLeService;
import com.xj.gamesir.sdk.floatwindow.MyWindowManager;
import com.xj.gamesir.sdk.model.GamesirButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {

	/** The BLE service as the system would bind it, and its GATT to the pad: notify and write characteristics. */
	static BluetoothGattCharacteristic[] bindServiceAndOfferGatt() {
		// setupService creates the service; its binder is then registered so that a bindService
		// for this component gets this same instance.
		BluetoothBLeService service = Robolectric.setupService(BluetoothBLeService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), BluetoothBLeService.class), service.onBind(null));
		// Declares the BLE feature on the shadow package manager.
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.randomUUID(),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		// 0x2902 is the standard Client Characteristic Configuration descriptor, through which
		// notifications on a characteristic are switched on.
		notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.randomUUID(),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		BluetoothGattService gattService = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		gattService.addCharacteristic(notify);
		gattService.addCharacteristic(write);
		// Only the characteristics are returned; the test reaches the GATT service through
		// getService.
		return new BluetoothGattCharacteristic[] {notify, write};
	}

	@Test
	public void scannedPadConnectsReportsTakesCommandsAndDisconnects() throws Exception {
		BluetoothAdapter adapter = BtTestSupport.reset();
		BtTestSupport.Recorder listener = new BtTestSupport.Recorder();
		InputInterceptor interceptor = BtTestSupport.resumedInterceptor(listener);
		BluetoothGattCharacteristic[] characteristics = bindServiceAndOfferGatt();
		BluetoothDevice pad = BtTestSupport.pad("00:11:22:33:44:77", "Gamesir-G4 BLE");

		// Scan time for autoConnectToBLE; the scan-over state is awaited later, so it has to
		// arrive within the test.
		InputInterceptor.scanTime = 1000;
		BluetoothInstance.getInstance().autoConnectToBLE(app());
		BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
		// A device named Headset is seen first and ignored: no GATT is opened for the pad, and the
		// adapter keeps scanning.
		scan.onLeScan(BtTestSupport.pad("00:11:22:33:44:88", "Headset"), -40, new byte[0]);
		assertTrue(shadowOf(pad).getBluetoothGatts().isEmpty());
		scan.onLeScan(pad, -50, new byte[0]);
		waitFor("GATT opened", () -> !shadowOf(pad).getBluetoothGatts().isEmpty());
		// The first pad found is connected and the scan stops.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

		BluetoothGatt gatt = shadowOf(pad).getBluetoothGatts().get(0);
		ShadowBluetoothGatt padSide = shadowOf(gatt);
		padSide.addDiscoverableService(characteristics[0].getService());
		// The shadow plays the pad: it offers the service built above and reports a connection.
		// Then the listener gets state 11, and the static flag and the pad name are set.
		padSide.notifyConnection(pad.getAddress());
		waitFor("BLE connected", () -> listener.states.contains(11));
		assertTrue(MyWindowManager.isBLEConnnected);
		assertEquals("Gamesir-G4 BLE", BluetoothBLeService.getGamesirName());

		// A first report and then one pressing B; the assertions read the B key code and a left X
		// of -1 in the last axis row.
		padSide.getGattCallback().onCharacteristicChanged(gatt, characteristics[0], SppLinkTest.report(128, 0));
		waitFor("first report", () -> !listener.axes.isEmpty());
		padSide.getGattCallback().onCharacteristicChanged(gatt, characteristics[0], SppLinkTest.report(0, 0x02));
		waitFor("B pressed", () -> !listener.buttons.isEmpty());
		assertEquals(GamesirButton.BUTTON_B.value(), listener.buttons.get(0).getKeyCode());
		assertEquals(-1f, listener.axes.get(listener.axes.size() - 1).getLeft3DX(), 0.001f);

		// Vibrate(300, 128, 10) is written as 255, 128, 10: the first value is capped at 255 and
		// the others pass unchanged.
		interceptor.Vibrate(300, 128, 10);
		assertArrayEquals(new byte[] {(byte) 255, (byte) 128, 10}, padSide.getLatestWrittenBytes());
		interceptor.ControlLED(1, false);
		assertArrayEquals(Constants.CMD_LED_OFF, padSide.getLatestWrittenBytes());

		// Disconnecting brings state 12 and clears the flag; state 2 comes only when the scan time
		// ends with no pad connected.
		BluetoothInstance.getInstance().disConnectBLE(app());
		waitFor("BLE disconnected", () -> listener.states.contains(12));
		assertFalse(MyWindowManager.isBLEConnnected);
		// The scan's time ends with the scan-stop broadcast, reported while no pad is connected.
		waitFor("scan time over", () -> listener.states.contains(2));

		// A scan for the first pad, stopped by the game before it finds one; its time still ends.
		InputInterceptor.scanTime = 500;
		listener.states.clear();
		// Scanning registers exactly one LE callback, and stopping removes it before any pad is
		// found.
		BluetoothInstance.getInstance().scanLeDevice(app(), true);
		assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
		BluetoothInstance.getInstance().scanLeDevice(app(), false);
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		waitFor("scan time over", () -> listener.states.contains(2));
	}
}
