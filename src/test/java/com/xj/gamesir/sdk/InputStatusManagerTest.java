/*
 * Polls InputStatusManager after feeding events through the interceptor that the manager creates.
 * Button and axis queries, with and without a pad index, reflect the latest key, stick and link
 * events, including pad 2's R2 and touch point. BLE connect and disconnect broadcasts set and
 * clear bit 4 of GameSirConnected.
 */
package com.xj.gamesir.sdk;

import static android.view.KeyEvent.ACTION_DOWN;
import static android.view.KeyEvent.ACTION_UP;
import static android.view.KeyEvent.KEYCODE_BUTTON_A;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.InputDevice;

import com.xj.gamesir.sdk.model.GamesirButton;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** A game that polls InputStatusManager instead of listening. */
public class InputStatusManagerTest extends GamepadTestBase {

	@Test
	public void pollingAnswersWhatTheEventsSet() {
		// a fresh start: no interceptor or pad states left by another test
		ReflectionHelpers.setStaticField(InputStatusManager.class, "interceptor", null);
		ReflectionHelpers.<List<?>>getStaticField(InputStatusManager.class, "buttonStates").clear();
		ReflectionHelpers.<List<?>>getStaticField(InputStatusManager.class, "axisStates").clear();
		// The manager builds the interceptor and keeps it in its static field, so events
		// dispatched to it update the polled state.
		InputInterceptor interceptor = InputStatusManager.CreateInputInterceptor(ctx);
		InputStatusManager.OnStart();
		InputDevice ours = pad("Gamesir-G3s", 0x05ac, 0x046f);

		interceptor.dispatchKeyEvent(key(ACTION_DOWN, KEYCODE_BUTTON_A, 51, ours));
		interceptor.dispatchGenericMotionEvent(stick(0.5f, -0.25f, 0, 51, ours));
		assertTrue(InputStatusManager.GetButton(GamesirButton.BUTTON_A.value()));
		assertFalse(InputStatusManager.GetButton(GamesirButton.BUTTON_B.value()));
		// Axes are asked by name, and AXIS_X and L3D_Y both read the left stick; the forms without
		// an index answer for pad 1 here.
		assertEquals(0.5f, InputStatusManager.GetAxis("AXIS_X"), 0);
		assertEquals(-0.25f, InputStatusManager.GetAxis("L3D_Y", 1), 0);
		interceptor.dispatchKeyEvent(key(ACTION_UP, KEYCODE_BUTTON_A, 51, ours));
		// The release clears the polled state, so GetButton reports only keys that are still held.
		assertFalse(InputStatusManager.GetButton(GamesirButton.BUTTON_A.value()));

		// a second pad on a Bluetooth link is pad 2
		primeLink(SPP_ID);
		// The sixth KEY_3D value, 0.75, reads back as AXIS_R2 on pad 2; GetTouch(0) returns x and
		// y, 300 and 120, from the four-value touch entry.
		packet(SPP_ID, new int[] { 1 }, new float[] { 0, 0, 0, 0, 0, 0.75f, 0, 0 }, new int[] { 0, 300, 120, 1 });
		assertTrue(InputStatusManager.GetButton(GamesirButton.BUTTON_B.value(), 2));
		assertEquals(0.75f, InputStatusManager.GetAxis("AXIS_R2", 2), 0);
		assertArrayEquals(new int[] { 300, 120 }, InputStatusManager.GetTouch(0));

		// only the BLE bit (4) is asserted: a link thread of another test may still set HID or SPP
		assertEquals(0, InputStatusManager.GameSirConnected() & 4);
		// Each broadcast is followed by idling the looper, so the receiver has run before
		// GameSirConnected is read.
		ctx.sendBroadcast(new Intent("ACTION_BLE_CONNECTED").setPackage(ctx.getPackageName()).putExtra("BLE_DEVICE_NAME", "Gamesir-G4"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, InputStatusManager.GameSirConnected() & 4);
		ctx.sendBroadcast(new Intent("ACTION_BLE_DISCONNECTED").setPackage(ctx.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, InputStatusManager.GameSirConnected() & 4);
	}
}
