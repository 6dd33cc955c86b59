/*
 * Feeds link reports through the broadcast path to a resumed interceptor and checks what the
 * listener gets. Each report carries the full set of pressed positions, so only changes produce
 * button events. A position held across reports fires once, and one missing from a report fires a
 * release. The touch extra picks the path: three values give a mouse event and four give a touch
 * point. A touch point also drives the touchpad buttons set up with addG5Btn and init, as the
 * touch mode decides.
 */
package com.xj.gamesir.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.xj.gamesir.sdk.model.TouchMode;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** Reports from an SPP/BLE link, as CodeReceiverHelper receives them through the interceptor. */
public class PacketInputTest extends GamepadTestBase {

	/**
	 * Resumes the interceptor so link reports reach the listener, then sends the first report,
	 * which is dropped.
	 */
	private InputInterceptor startGame() {
		InputInterceptor interceptor = new InputInterceptor(ctx, this);
		interceptor.onResume();
		primeLink(SPP_ID);
		return interceptor;
	}

	@Test
	public void linkReportsBecomeEdgeEventsAxesAndMouse() {
		startGame();
		float[] sticks = { 0.5f, -0.25f, 0, 0, 0.75f, 0, 1, 0 };
		packet(SPP_ID, new int[] { 0, 3 }, sticks, null);
		packet(SPP_ID, new int[] { 0, 3 }, sticks, null);
		packet(SPP_ID, new int[] { 3, 10 }, null, null);
		// Position 0 is code 64 and position 3 is 512. The third report releases 0, keeps 3 and
		// presses 10, which arrives as code 1.
		assertEquals(Arrays.asList("B64v@1", "B512v@1", "B64^@1", "B1v@1"), got);
		assertArrayEquals(new float[] { 0.5f, -0.25f, 0, 0, 0.75f, 0, 1, 0, 1 }, axes.get(0), 0);
		// Each of the three reports added an axis row, the repeated one included.
		assertEquals(3, axes.size());

		got.clear();
		packet(SPP_ID, new int[0], null, new int[] { -1, 12, -7 });
		// Three touch values give wheel -1, x 12 and y -7. The same empty report releases 3 and 10
		// in position order and adds no axis row.
		assertEquals(Arrays.asList("M-1,12,-7", "B512^@1", "B1^@1"), got);
		assertEquals(3, axes.size());

		got.clear();
		packet(SPP_ID, new int[] { 1 }, null, new int[] { 0, 300, 120, 1 });
		// Position 1 is 128; four touch values are reported as the point 300,120.
		assertEquals(Arrays.asList("B128v@1", "T300,120"), got);
	}

	@Test
	public void touchpadButtonsPressAndDriveTheRightStick() {
		InputInterceptor interceptor = startGame();
		// TouchpadTouchA at 100,100 reports as key 64; the button at 400,400 is added by its
		// number 4.
		interceptor.addG5Btn(G5TouchBtnsManager.G5BtnID.TouchpadTouchA, 100, 100, 50, 100, 10);
		interceptor.addG5Btn(4, 400, 400, 50, 50, 10);
		interceptor.init();
		interceptor.SetTouchMode(TouchMode.JoystickMode.ordinal());

		packet(SPP_ID, new int[0], null, new int[] { 0, 100, 100, 1 });
		packet(SPP_ID, new int[0], null, new int[] { 0, 125, 80, 1 });
		packet(SPP_ID, new int[0], null, new int[] { 0, 0, 0, 0 });
		// In joystick mode the touch offset divided by 50 drives the right stick: (125−100)/50 =
		// 0.5 and (80−100)/50 = −0.4 in slots 2 and 3. Lifting the touch releases A and sets slot
		// 2 back to 0.
		assertEquals(Arrays.asList("B64v@1", "T100,100", "T125,80", "B64^@1", "T0,0"), got);
		assertArrayEquals(new float[] { 0, 0, 0.5f, -0.4f }, Arrays.copyOf(axes.get(1), 4), 1e-6f);
		assertEquals(0f, axes.get(2)[2], 0);

		// E1 is the numeric-pad position 37; in ABXY mode the stick stays centred
		got.clear();
		axes.clear();
		interceptor.SetTouchMode(TouchMode.ABXYMode);
		packet(SPP_ID, new int[0], null, new int[] { 0, 400, 400, 1 });
		packet(SPP_ID, new int[0], null, new int[] { 0, 500, 400, 1 });
		packet(SPP_ID, new int[0], null, new int[] { 0, 0, 0, 0 });
		// Touching button 4 presses 145; a drag of 100 to the right leaves slot 2 at 0 in this
		// mode.
		assertEquals(Arrays.asList("B145v@1", "T400,400", "T500,400", "B145^@1", "T0,0"), got);
		for (float[] axis : axes) {
			assertEquals(0f, axis[2], 0);
		}

		// cleared buttons no longer fire, without a new init(); added again, they do
		got.clear();
		interceptor.clearAllG5Btn();
		packet(SPP_ID, new int[0], null, new int[] { 0, 100, 100, 1 });
		// After clearAllG5Btn only the raw point is reported.
		assertEquals(Collections.singletonList("T100,100"), got);
		packet(SPP_ID, new int[0], null, new int[] { 0, 0, 0, 0 });
		got.clear();
		interceptor.addG5Btn(0, 100, 100, 50, 100, 10);
		interceptor.init();
		packet(SPP_ID, new int[0], null, new int[] { 0, 110, 95, 1 });
		// The re-added button fires for a touch 10 and −5 from where it was placed.
		assertEquals(Arrays.asList("B64v@1", "T110,95"), got);
		packet(SPP_ID, new int[0], null, new int[] { 0, 0, 0, 0 });
	}

}
