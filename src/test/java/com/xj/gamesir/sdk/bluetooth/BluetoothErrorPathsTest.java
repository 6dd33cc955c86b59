/*
 * Drives the SDK's Bluetooth entry points through failure under Robolectric: Bluetooth switched
 * off or absent, an SPP socket that refuses to connect, and a BLE link that drops. Each test first
 * calls BtTestSupport.reset so the static singleton, adapter and connection flags start fresh. It
 * then registers a Recorder for state codes, steers the shadow adapter, device or GATT, and checks
 * which codes arrive and what the SDK declines to do. The BLE test takes its characteristics from
 * BleLinkTest.bindServiceAndOfferGatt and its frames from SppLinkTest.report, so changes to those
 * helpers reach here too.
 */
package com.xj.gamesir.sdk.bluetooth;

import static com.xj.gamesir.sdk.bluetooth.BtTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.xj.gamesir.sdk.FoundDevice;
import com.xj.gamesir.sdk.InputInterceptor;
import com.xj.gamesir.sdk.bluetooth.ble.BluetoothBLeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothErrorPathsTest {

	@Test
	public void noAdapterOrBluetoothOffReportsState14AndStartsNothing() {
		BluetoothAdapter adapter = BtTestSupport.reset();
		BtTestSupport.Recorder listener = new BtTestSupport.Recorder();
		BluetoothInstance.getInstance().setGamesirEventListener(listener);
		// No BLE service bound yet: there is nothing to disconnect or vibrate.
		BluetoothInstance.getInstance().disConnectBLE(app());
		// Neither call has an assert after it, so the only way this part fails is if disconnecting
		// or vibrating throws without a bound service.
		BluetoothInstance.getInstance().Vibrate(1, 2, 3);

		// Bluetooth off: no scan, state 14; initBluetooth turns it on.
		shadowOf(adapter).setEnabled(false);
		// With the adapter disabled, autoConnectToBLE must register no LE scan callback and must
		// report state 14 exactly once.
		BluetoothInstance.getInstance().autoConnectToBLE(app());
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		assertEquals(Collections.singletonList(14), listener.states);
		// initBluetooth returns true and leaves the shadow adapter enabled, which the next assert
		// checks.
		assertTrue(BluetoothInstance.getInstance().initBluetooth());
		assertTrue(adapter.isEnabled());

		// No adapter at all: state 14 again, the HID list never answers, the BLE service can't start.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// The SDK's static adapter field is cleared as well as the shadow's support flag. reset
		// puts the field back for later tests.
		ReflectionHelpers.setStaticField(BluetoothInstance.class, "adapter", null);
		BluetoothInstance.getInstance().scanGamePad(app(), null);
		// A size of 2 means scanGamePad added exactly one state after the earlier 14.
		assertEquals(2, listener.states.size());
		assertFalse(BluetoothInstance.getInstance().initBluetooth());
		List<Object> answers = new ArrayList<>();
		// The callback must not be called without an adapter. The check runs right after the call.
		new HidConnectUtil(app()).getHidConnectList(answers::add);
		assertTrue(answers.isEmpty());
		// setupService creates the service before initialize runs; without an adapter, initialize
		// must return false.
		assertFalse(Robolectric.setupService(BluetoothBLeService.class).initialize());
	}

	@Test
	public void refusedSppConnectGivesUpWithoutConnecting() throws Exception {
		BtTestSupport.reset();
		BtTestSupport.Recorder listener = new BtTestSupport.Recorder();
		BtTestSupport.resumedInterceptor(listener);
		BluetoothDevice pad = BtTestSupport.pad("00:11:22:33:44:99", "Gamesir-G3s");
		// The shadow's socket refuses connect() once closed.
		pad.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();

		BluetoothInstance.getInstance().connectToSpp(app(), new FoundDevice(pad.getName(), pad, 0));
		Thread.sleep(2500);  // three tries, half a second apart
		// Idling the main looper delivers any state event queued for the main thread before the
		// listener is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(BluetoothInstance.getInstance().isConnected(pad.getAddress()));
		// No state code at all: a refused connect is reported neither as a connection nor as a
		// loss.
		assertTrue(listener.states.isEmpty());
	}

	@Test
	public void lostBlePadReportsDisconnectAndTakesNoMoreData() {
		BtTestSupport.reset();
		BtTestSupport.Recorder listener = new BtTestSupport.Recorder();
		InputInterceptor interceptor = BtTestSupport.resumedInterceptor(listener);
		BluetoothGattCharacteristic[] characteristics = BleLinkTest.bindServiceAndOfferGatt();
		BluetoothDevice pad = BtTestSupport.pad("00:11:22:33:44:AA", "Gamesir-G4 BLE");
		BluetoothInstance.getInstance().connectToBle(app(), new FoundDevice(pad, -50, 0));
		// connectToBle opens the GATT off the test thread, so waitFor polls until the shadow
		// device has recorded one.
		BtTestSupport.waitFor("GATT opened", () -> !shadowOf(pad).getBluetoothGatts().isEmpty());
		BluetoothGatt gatt = shadowOf(pad).getBluetoothGatts().get(0);
		// The characteristics' service is offered on the GATT before the connection is announced.
		shadowOf(gatt).addDiscoverableService(characteristics[0].getService());
		shadowOf(gatt).notifyConnection(pad.getAddress());
		BtTestSupport.waitFor("BLE connected", () -> listener.states.contains(11));

		shadowOf(gatt).notifyDisconnection(pad.getAddress());
		BtTestSupport.waitFor("BLE disconnected", () -> listener.states.contains(12));
		// The last write is kept by reference, so assertSame proves that Vibrate wrote nothing to
		// the dropped GATT.
		byte[] lastWrite = shadowOf(gatt).getLatestWrittenBytes();
		interceptor.Vibrate(1, 2, 3);
		assertSame(lastWrite, shadowOf(gatt).getLatestWrittenBytes());
		// Frames pushed straight into the GATT callback after the loss must not produce any axis
		// event.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristics[0], SppLinkTest.report(0, 1));
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristics[0], SppLinkTest.report(0, 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(listener.axes.isEmpty());
		// The loss is reported once, as a BLE loss only.
		assertEquals(Arrays.asList(11, 12), listener.states);
	}
}
