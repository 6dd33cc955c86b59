/*
 * Drives InputInterceptor with key and motion events and with link reports, and checks both what
 * reaches the listener and what dispatch returns. Each support-mode case caches the mode first and
 * then builds a new interceptor, because the tests only see a new mode after construction. The
 * combination and key-map tests call onResume before link reports are sent. GamesirIndex hands out
 * pad numbers in the order pads are first seen, which is why the link is pad 2 in one test and pad
 * 1 in another.
 */
package com.xj.gamesir.sdk;

import static android.view.KeyEvent.ACTION_DOWN;
import static android.view.KeyEvent.ACTION_UP;
import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_BUTTON_A;
import static android.view.KeyEvent.KEYCODE_BUTTON_B;
import static android.view.KeyEvent.KEYCODE_BUTTON_L1;
import static android.view.KeyEvent.KEYCODE_BUTTON_R1;
import static android.view.KeyEvent.KEYCODE_BUTTON_X;
import static android.view.KeyEvent.KEYCODE_VOLUME_UP;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xj.gamesir.sdk.floatwindow.CustomKeyMapView;
import com.xj.gamesir.sdk.model.GamePadIndex;
import com.xj.gamesir.sdk.model.GamesirButton;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The game's side of InputInterceptor: key and motion dispatch, combinations, key mapping, cached settings. */
public class InputInterceptorTest extends GamepadTestBase {
	/**
	 * Counts as the SDK's own pad by name and by the 0x05ac/0x046f ids.
	 */
	private final InputDevice ours = pad("Gamesir-G3s", 0x05ac, 0x046f);
	/**
	 * A pad matching no name or id the SDK recognises.
	 */
	private final InputDevice other = pad("Other Pad", 0x1234, 0x5678);

	/**
	 * Presses all codes in order, then releases them in reverse, so the first key pressed is the
	 * last one released.
	 */
	private void hold(InputInterceptor interceptor, int... codes) {
		for (int code : codes) {
			interceptor.dispatchKeyEvent(key(ACTION_DOWN, code, 21, ours));
		}
		for (int i = codes.length - 1; i >= 0; i--) {
			interceptor.dispatchKeyEvent(key(ACTION_UP, codes[i], 21, ours));
		}
	}

	/**
	 * Keeps only composite events and empties got, so each call sees only what happened since the
	 * previous call.
	 */
	private List<String> composites() {
		List<String> result = new ArrayList<>();
		for (String event : got) {
			if (event.startsWith("C")) {
				result.add(event);
			}
		}
		got.clear();
		return result;
	}

	@Test
	public void gameGetsPadInputAsTheSupportModeSays() {
		InputInterceptor interceptor = new InputInterceptor(ctx, this);
		// Mode 0: the foreign pad's button returns true and is reported. Its stick is reported but
		// returns false, and BACK returns false and produces no event.
		assertTrue(interceptor.dispatchKeyEvent(key(ACTION_DOWN, KEYCODE_BUTTON_A, 11, other)));
		assertFalse(interceptor.dispatchGenericMotionEvent(stick(0.5f, -0.5f, 0, 11, other)));
		assertFalse(interceptor.dispatchKeyEvent(key(ACTION_DOWN, KEYCODE_BACK, 11, other)));
		assertEquals(asList("B64v@1"), got);
		assertArrayEquals(new float[] { 0.5f, -0.5f, 0, 0, 0, 0, 0, 0, 1 }, axes.get(0), 0);

		// Mode 2: the foreign pad's B and stick both return true but are not reported, since got
		// and axes gain only our pad's entries. Our pad is pad 2 because device 11 took pad 1.
		cacheSupportMode(2, null);
		interceptor = new InputInterceptor(ctx, this);
		assertTrue(interceptor.dispatchKeyEvent(key(ACTION_DOWN, KEYCODE_BUTTON_B, 11, other)));
		assertTrue(interceptor.dispatchGenericMotionEvent(stick(0.5f, 0, 0, 11, other)));
		assertTrue(interceptor.dispatchKeyEvent(key(ACTION_DOWN, KEYCODE_BUTTON_B, 12, ours)));
		assertFalse(interceptor.dispatchGenericMotionEvent(stick(0, 0, 1, 12, ours)));
		assertFalse(interceptor.dispatchKeyEvent(key(ACTION_DOWN, KEYCODE_VOLUME_UP, 11, other)));
		assertEquals(asList("B64v@1", "B128v@2"), got);
		assertArrayEquals(new float[] { 0, 0, 0, 0, 0, 0, 1, 0, 2 }, axes.get(1), 0);

		// Mode 1: our pad's button and stick return true, yet the sizes stay at 2, so nothing new
		// is reported; BACK is still passed on.
		cacheSupportMode(1, null);
		interceptor = new InputInterceptor(ctx, this);
		assertTrue(interceptor.dispatchKeyEvent(key(ACTION_DOWN, KEYCODE_BUTTON_A, 12, ours)));
		assertTrue(interceptor.dispatchGenericMotionEvent(stick(0.5f, 0, 0, 12, ours)));
		assertFalse(interceptor.dispatchKeyEvent(key(ACTION_DOWN, KEYCODE_BACK, 12, ours)));
		assertEquals(2, got.size());
		assertEquals(2, axes.size());
	}

	@Test
	public void heldCombinationsFireFromKeysAndFromLinkReports() {
		InputInterceptor interceptor = new InputInterceptor(ctx, this);
		interceptor.onResume();
		// Jump is tied to pad 1. Dash has no pad, and the link assertions show it firing on pad 2.
		interceptor.registerCompositeButtons(GamePadIndex.GAMEPAD1, "Jump", GamesirButton.BUTTON_A, GamesirButton.BUTTON_B);
		interceptor.registerCompositeButtons("Dash", GamesirButton.BUTTON_X, GamesirButton.BUTTON_Y);
		hold(interceptor, KEYCODE_BUTTON_A, KEYCODE_BUTTON_B);
		// The composite down comes before the button event that completes the chord, and the
		// composite up comes before the first release that breaks it.
		assertEquals(asList("B64v@1", "CJumpv@1", "B128v@1", "CJump^@1", "B128^@1", "B64^@1"), got);

		primeLink(SPP_ID);
		// Positions 2 and 3 arrive as codes 256 and 512, the pair Dash was registered with.
		packet(SPP_ID, new int[] { 2, 3 }, null, null);
		packet(SPP_ID, new int[0], null, null);
		// Link releases come in position order, not in reverse, and the composite again comes
		// first on both edges.
		assertEquals(asList("B256v@2", "CDashv@2", "B512v@2", "CDash^@2", "B256^@2", "B512^@2"), got);

		got.clear();
		// modify returns true for an existing name and false for one never registered; afterwards
		// Jump answers to L1+R1 only.
		assertTrue(interceptor.modifyCompositeButtons(GamePadIndex.GAMEPAD1, "Jump", GamesirButton.BUTTON_L1, GamesirButton.BUTTON_R1));
		assertFalse(interceptor.modifyCompositeButtons(GamePadIndex.GAMEPAD1, "Fly", GamesirButton.BUTTON_A));
		hold(interceptor, KEYCODE_BUTTON_A, KEYCODE_BUTTON_B);
		assertEquals(Collections.emptyList(), composites());
		hold(interceptor, KEYCODE_BUTTON_L1, KEYCODE_BUTTON_R1);
		assertEquals(asList("CJumpv@1", "CJump^@1"), composites());

		// Dash is removed through GAMEPAD2, the pad it fired on; after this neither chord fires
		// from keys or from the link.
		interceptor.unregisterCompositeButtons(GamePadIndex.GAMEPAD1, "Jump");
		interceptor.unregisterCompositeButtons(GamePadIndex.GAMEPAD2, "Dash");
		hold(interceptor, KEYCODE_BUTTON_L1, KEYCODE_BUTTON_R1);
		packet(SPP_ID, new int[] { 2, 3 }, null, null);
		packet(SPP_ID, new int[0], null, null);
		assertEquals(Collections.emptyList(), composites());

		// the game stopped and resumed: the link's reports and new combinations reach it again
		interceptor.OnDestory();
		interceptor.onResume();
		interceptor.registerCompositeButtons(GamePadIndex.GAMEPAD2, "Dash", GamesirButton.BUTTON_X, GamesirButton.BUTTON_Y);
		// Only the press is sent, so only the composite down is expected.
		packet(SPP_ID, new int[] { 2, 3 }, null, null);
		assertEquals(asList("CDashv@2"), composites());
	}

	@Test
	public void keyMapsChangeWhatTheGameGetsAndSurviveARestart() {
		InputInterceptor interceptor = new InputInterceptor(ctx, this);
		interceptor.onResume();
		primeLink(SPP_ID);
		interceptor.enableCustKeyMap(true);
		interceptor.setMaxSkillNum(2);
		// With at most two skills, "128&0&256&512" keeps 128 and 256: the 0 is skipped and 512
		// falls past the limit, as the reloaded map below shows.
		interceptor.setCustKeyMap(64, "128&0&256&512");
		// After this mapping the left-stick push below appears in slot 2, and the return to centre
		// sends a down and an up of 67108864.
		interceptor.setCustKeyMap(4194304, "67108864");
		interceptor.setCustKeyTag(64, "Fire");
		interceptor.dispatchKeyEvent(key(ACTION_DOWN, KEYCODE_BUTTON_A, 31, ours));
		packet(SPP_ID, new int[] { 0 }, null, null);
		// The key event is pad 2 because primeLink made the link pad 1; on both pads A becomes the
		// same presses of 128 and 256.
		assertEquals(asList("B128v@2", "B256v@2", "B128v@1", "B256v@1"), got);

		got.clear();
		axes.clear();
		interceptor.dispatchGenericMotionEvent(stick(0.8f, 0, 0, 31, ours));
		assertArrayEquals(new float[] { 0, 0, 0.8f, 0, 0, 0, 0, 0, 2 }, axes.get(0), 0);
		interceptor.dispatchGenericMotionEvent(stick(0, 0, 0, 31, ours));
		assertEquals(asList("B67108864v@2", "B67108864^@2"), got);

		// a new start reads the stored maps and switch
		CustomKeyMapView.getKeyMaps(64).clear();
		InputInterceptor.enableKeyCustMap = false;
		interceptor = new InputInterceptor(ctx, this);
		assertTrue(InputInterceptor.enableKeyCustMap);
		assertEquals(asList(128, 256), CustomKeyMapView.getKeyMaps(64));
		assertEquals("Fire", label(64));

		// Reset returns 64 to mapping to itself and its label to the default A.
		interceptor.resetCustKeyMap();
		interceptor.resetCustKeyTag();
		assertEquals(asList(64), CustomKeyMapView.getKeyMaps(64));
		assertEquals("A", label(64));
	}

	/**
	 * Builds a fresh view, finds the row tagged with the key code and reads the text of its first
	 * child.
	 */
	private String label(int keyCode) {
		ViewGroup row = new CustomKeyMapView(ctx).findViewWithTag(keyCode);
		return ((TextView) row.getChildAt(0)).getText().toString();
	}

	/**
	 * The cached list is JSON with driveName and hex vid and pid. "My Pad" matches by name despite
	 * other ids, and "Pad Two" matches because 0xabcd/1 equals "abcd"/"0001". The third pad
	 * returns true but gives no event.
	 */
	@Test
	public void cachedModeAndPadListDecideWhichPadsAreServed() {
		cacheSupportMode(2, "[{\"driveName\":\"My Pad\",\"vid\":\"abcd\",\"pid\":\"0001\"}]");
		InputInterceptor interceptor = new InputInterceptor(ctx, this);
		assertTrue(interceptor.dispatchKeyEvent(key(ACTION_DOWN, KEYCODE_BUTTON_A, 41, pad("My Pad", 1, 2))));
		assertTrue(interceptor.dispatchKeyEvent(key(ACTION_DOWN, KEYCODE_BUTTON_B, 42, pad("Pad Two", 0xabcd, 1))));
		assertTrue(interceptor.dispatchKeyEvent(key(ACTION_DOWN, KEYCODE_BUTTON_X, 43, pad("BT Pad", 0x05ac, 0x033c))));
		assertEquals(asList("B64v@1", "B128v@2"), got);
	}

	// ---- rules ----

	private boolean isOurs(InputInterceptor interceptor, int id, String name, int vendor, int product) {
		// The key event carries no device, so only this hand-filled info decides; a different id
		// per call keeps each call a new device.
		InputInterceptor.InputDeviceInfo info = interceptor.new InputDeviceInfo();
		info.name = name;
		info.vendorId = vendor;
		info.productId = product;
		return interceptor.CheckIsGamesir(key(ACTION_DOWN, KEYCODE_BUTTON_A, id, null), info);
	}

	@Test
	public void padDetectionAndPadIndexes() {
		InputInterceptor interceptor = new InputInterceptor(ctx, this);
		// A GameSir-style name in either case, the doubled Usb Joystick name, or ids 0x05ac/0x022c
		// count. The virtual and feizhi names are refused even with matching ids, and so are
		// unknown ids with a plain name.
		assertTrue(isOurs(interceptor, 61, "GameSir-T1", 0, 0));
		assertTrue(isOurs(interceptor, 62, "Usb Joystick Usb Joystick", 0, 0));
		assertTrue(isOurs(interceptor, 63, "BT Pad", 0x05ac, 0x022c));
		assertFalse(isOurs(interceptor, 64, "Gamesir virtual", 0, 0));
		assertFalse(isOurs(interceptor, 65, "feizhi pad", 0x05ac, 0x022c));
		assertFalse(isOurs(interceptor, 66, "BT Pad", 0x5, 0x4));
		// A name with the "xiaoji " prefix is accepted, and cutDeviceName strips that prefix.
		assertTrue(InputStatusManager.CheckIsGamesir(ctx, "xiaoji Gamesir-G2"));
		assertTrue(InputStatusManager.CheckIsGamesir(ctx, "GameSir-G3s"));
		assertFalse(InputStatusManager.CheckIsGamesir(ctx, "Some Pad"));
		assertEquals("Gamesir-G2", InputInterceptor.cutDeviceName("xiaoji Gamesir-G2"));

		// Indexes start at 1 and a known id keeps its index; after 501 is removed, the new id 503
		// takes the freed 1 while 502 keeps 2.
		assertEquals(1, GamesirIndex.getGamapadIndex(501));
		assertEquals(2, GamesirIndex.getGamapadIndex(502));
		assertEquals(1, GamesirIndex.getGamapadIndex(501));
		GamesirIndex.removeGamapadIndex(501);
		assertEquals(1, GamesirIndex.getGamapadIndex(503));
		assertEquals(2, GamesirIndex.getGamapadIndex(502));
	}

	@Test
	public void modesPassOrConsumeTheRest() {
		cacheSupportMode(1, null);
		InputInterceptor interceptor = new InputInterceptor(ctx, this);
		MotionEvent hover = stick(0.5f, 0, 0, 12, ours);
		// In mode 1 a hover move returns false.
		hover.setAction(MotionEvent.ACTION_HOVER_MOVE);
		assertFalse(interceptor.dispatchGenericMotionEvent(hover));

		// Mode 3 returns true for BACK and for stick input from our pad.
		cacheSupportMode(3, null);
		interceptor = new InputInterceptor(ctx, this);
		assertTrue(interceptor.dispatchKeyEvent(key(ACTION_DOWN, KEYCODE_BACK, 12, ours)));
		assertTrue(interceptor.dispatchGenericMotionEvent(stick(0.5f, 0, 0, 12, ours)));

		cacheSupportMode(2, null);
		interceptor = new InputInterceptor(ctx, this);
		// In mode 2 a device named "Virtual Pad" with zero ids returns false.
		assertFalse(interceptor.dispatchKeyEvent(key(ACTION_DOWN, KEYCODE_BUTTON_A, 13, pad("Virtual Pad", 0, 0))));
		// The overloads that take an InputDeviceInfo use its name when the event has no device. B
		// is reported as pad 1, and the stick's 0.25 reaches the listener although dispatch
		// returns false.
		InputInterceptor.InputDeviceInfo info = interceptor.new InputDeviceInfo();
		info.name = "Gamesir-G4";
		assertTrue(interceptor.dispatchKeyEvent(key(ACTION_DOWN, KEYCODE_BUTTON_B, 14, null), info));
		assertFalse(interceptor.dispatchGenericMotionEvent(stick(0.25f, 0, 0, 14, null), info));
		assertEquals(asList("B128v@1"), got);
		assertEquals(0.25f, axes.get(0)[0], 0);
	}

	@Test
	public void mappedTargetsBecomeAxesAndEmptyMapsSilenceAKey() {
		InputInterceptor interceptor = new InputInterceptor(ctx, this);
		interceptor.enableCustKeyMap(true);
		// A gets two targets, 8 and 4096; B's map of "0" leaves it no target, so B produces no
		// event at all.
		interceptor.setCustKeyMap(64, "8&4096");
		interceptor.setCustKeyMap(128, "0");
		hold(interceptor, KEYCODE_BUTTON_A, KEYCODE_BUTTON_B);
		assertEquals(asList("B8v@1", "B4096v@1", "B8^@1", "B4096^@1"), got);
		// Pressing A also sends an axis row with L2 and hat X at 1, and releasing it sends an
		// all-zero row.
		assertArrayEquals(new float[] { 0, 0, 0, 0, 1, 0, 1, 0, 1 }, axes.get(0), 0);
		assertArrayEquals(new float[] { 0, 0, 0, 0, 0, 0, 0, 0, 1 }, axes.get(1), 0);
	}
}
