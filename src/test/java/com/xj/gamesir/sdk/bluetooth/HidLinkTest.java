/*
 * Checks the HID path end to end with a hand-made profile proxy. Paired pads are connected at
 * once, and a pad found by discovery is bonded and then connected. ACL broadcasts turn into
 * connect and disconnect state codes, and disConnectHID unbonds. HidHost records the devices it is
 * asked to connect and reports exactly those as connected. broadcast sends the intent shape the
 * system uses and idles the main looper so receivers run before the next assert.
 */
package com.xj.gamesir.sdk.bluetooth;

import static com.xj.gamesir.sdk.bluetooth.BtTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import com.xj.gamesir.sdk.floatwindow.MyWindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HidLinkTest {

	/** The system's HID host profile as the phone shows it: the pads it was asked to connect are connected. */
	public static class HidHost implements BluetoothProfile {
		public final List<BluetoothDevice> connected = new ArrayList<>();

		public boolean connect(BluetoothDevice device) {
			return connected.add(device);
		}

		@Override
		public List<BluetoothDevice> getConnectedDevices() {
			return connected;
		}

		@Override
		public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
			// The requested states are ignored: every recorded device matches.
			return connected;
		}

		public BluetoothAdapter getAdapter() {
			return BluetoothAdapter.getDefaultAdapter();
		}

		public void onServiceConnected(android.os.IBinder service) {
		}

		public void onServiceDisconnected() {
		}

		/** The phone hands out a new proxy for each request, so closing one (no match here) leaves this host offered. */
		@Override
		public boolean equals(Object other) {
			return false;
		}

		@Override
		public int getConnectionState(BluetoothDevice device) {
			return connected.contains(device) ? STATE_CONNECTED : STATE_DISCONNECTED;
		}
	}

	static void broadcast(String action, BluetoothDevice device, int bondState, int oldBondState) {
		// Bond-state extras are filled for every action; callers pass zero where they have none.
		Intent intent = new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, bondState).putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, oldBondState);
		app().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void padsPairConnectAndUnpair() {
		BluetoothAdapter adapter = BtTestSupport.reset();
		HidHost hidHost = new HidHost();
		// Registered under profile 4, so getProfileProxy requests for that profile return hidHost.
		shadowOf(adapter).setProfileProxy(4, hidHost);
		BtTestSupport.Recorder listener = new BtTestSupport.Recorder();
		BtTestSupport.resumedInterceptor(listener);
		BluetoothDevice paired = BtTestSupport.pad("00:11:22:33:44:01", "Gamesir-G3s");
		// With these three settings the pad counts as bonded and paired before autoConnectToHID
		// runs.
		shadowOf(paired).setCreatedBond(true);
		shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(paired));

		// autoConnectToHID connects the paired pad, then searches for more.
		BluetoothInstance.getInstance().autoConnectToHID(app());
		// The connect is synchronous: the pad is in the list right after the call, and discovery
		// has already started.
		assertEquals(Collections.singletonList(paired), hidHost.connected);
		assertTrue(adapter.isDiscovering());

		// A new pad found by the search is paired; once bonded it is connected.
		BluetoothDevice found = BtTestSupport.pad("00:11:22:33:44:02", "Gamesir-G3s");
		shadowOf(found).setCreatedBond(true);
		// Discovering the pad is enough for the SDK to bond it; the following BONDING-to-BONDED
		// broadcast is what leads to the connect.
		broadcast(BluetoothDevice.ACTION_FOUND, found, 0, 0);
		assertEquals(BluetoothDevice.BOND_BONDED, found.getBondState());
		broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, found, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
		assertEquals(2, hidHost.connected.size());

		// Only this ACL broadcast produces state 7 and sets isHIDConnnected; the profile connect
		// before it reported nothing.
		broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, paired, 0, 0);
		assertEquals(Collections.singletonList(7), listener.states);
		assertTrue(MyWindowManager.isHIDConnnected);

		// disConnectHID unpairs the connected pads.
		BluetoothInstance.getInstance().disConnectHID(app());
		// Unbonding shows at once on the shadow, but state 8 waits for the ACL disconnect
		// broadcast.
		assertEquals(BluetoothDevice.BOND_NONE, paired.getBondState());
		broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, paired, 0, 0);
		assertEquals(8, (int) listener.states.get(1));
		assertFalse(MyWindowManager.isHIDConnnected);
	}
}
