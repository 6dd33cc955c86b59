/*
 * Walks one SPP pad through its whole life. autoConnectToSPP picks the Gamesir pad from the bonded
 * set and requests GamesirService, which the test then runs itself. The link connects on its own
 * thread, and frames written into the shadow socket become axis and button events. disConnectSPP
 * stops the service, ending the link. The last asserts check that state 10 is sent only once and
 * that the pad's gamepad index is released.
 */
package com.xj.gamesir.sdk.bluetooth;

import static com.xj.gamesir.sdk.bluetooth.BtTestSupport.app;
import static com.xj.gamesir.sdk.bluetooth.BtTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.KeyEvent;

import com.xj.gamesir.sdk.FoundDevice;
import com.xj.gamesir.sdk.GamesirIndex;
import com.xj.gamesir.sdk.floatwindow.MyWindowManager;
import com.xj.gamesir.sdk.model.GamesirButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SppLinkTest {

	/** A 12-byte full-state report (0xC4): left stick x, buttons byte 8, hat released. */
	static byte[] report(int leftX, int buttons) {
		// Index 2 carries leftX and index 8 the button bits; every other byte is the same in each
		// frame, so two frames differ only in those.
		return new byte[] {0, (byte) 0xC4, (byte) leftX, (byte) 128, (byte) 128, (byte) 128, 0, 0, (byte) buttons, 0, 0x0F, 0};
	}

	@Test
	public void pairedPadConnectsReportsAndDisconnects() throws Exception {
		BluetoothAdapter adapter = BtTestSupport.reset();
		BtTestSupport.Recorder listener = new BtTestSupport.Recorder();
		BtTestSupport.resumedInterceptor(listener);
		BluetoothDevice pad = BtTestSupport.pad("00:11:22:33:44:55", "Gamesir-G3s");
		BluetoothDevice other = BtTestSupport.pad("00:11:22:33:44:66", "Headset");
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(pad, other)));

		BluetoothInstance.getInstance().autoConnectToSPP(app());
		// autoConnectToSPP starts GamesirService for the paired pad only; the system then runs it.
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(pad, ((FoundDevice) start.getParcelableExtra("SPP_DEVICE")).getBluetoothDevice());
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		// Robolectric does not run started services by itself, so buildService and startCommand
		// play the system's part with the captured intent.
		ServiceController<GamesirService> service = Robolectric.buildService(GamesirService.class, start).create().startCommand(0, 1);

		waitFor("SPP connected", () -> listener.states.contains(9));
		assertTrue(BluetoothInstance.getInstance().isConnected(pad.getAddress()));
		assertTrue(MyWindowManager.isSPPConnnected);

		// The test relies on the shadow device handing back the socket the SDK connected, whatever
		// UUID is given; its input feeder is the pad's end.
		BluetoothSocket socket = pad.createRfcommSocketToServiceRecord(UUID.randomUUID());
		OutputStream padSide = shadowOf(socket).getInputStreamFeeder();
		padSide.write(report(128, 0));
		padSide.flush();
		// Each write is followed by its own wait, so the second frame is not read before the first
		// has produced events.
		waitFor("first report", () -> !listener.axes.isEmpty());
		padSide.write(report(255, 0x01));
		padSide.flush();
		waitFor("A pressed", () -> !listener.buttons.isEmpty());
		assertEquals(GamesirButton.BUTTON_A.value(), listener.buttons.get(0).getKeyCode());
		assertEquals(KeyEvent.ACTION_DOWN, listener.buttons.get(0).getAction());
		// Saved so the test can check, after the disconnect, that the index was freed.
		int index = listener.buttons.get(0).getGamepadIndex();
		// Worked value: leftX 255 must come out as Left3DX 1.0, within 0.001.
		assertEquals(1f, listener.axes.get(listener.axes.size() - 1).getLeft3DX(), 0.001f);

		// disConnectSPP stops the service, which closes the socket; the pad's side then ends.
		BluetoothInstance.getInstance().disConnectSPP(app());
		assertEquals(GamesirService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		// The stop is only recorded by the shadow; destroy has to run the service's teardown
		// before the socket check.
		service.destroy();
		assertFalse(socket.isConnected());
		// Closing the feeder ends the pad's stream, which lets the reading side finish and report
		// the loss.
		padSide.close();
		waitFor("SPP disconnected", () -> listener.states.contains(10) && !BluetoothInstance.getInstance().isConnected(pad.getAddress()));
		assertFalse(MyWindowManager.isSPPConnnected);
		// A count of 1 proves the loss was reported once, even though both the socket close and
		// the stream end came before it.
		assertEquals(1, Collections.frequency(listener.states, 10));
		// The pad's index is free again: the next pad seen gets it.
		assertEquals(index, GamesirIndex.getGamapadIndex(-1));
		GamesirIndex.removeGamapadIndex(-1);
	}
}
