/*
 * Runs a Robolectric test in which an Activity routes every key and generic motion event through
 * an InputInterceptor first, and records the button and composite callbacks that come back in a
 * string. The test answers the binding of FloatWindowService, starts the Activity through create
 * and resume, then sends four key events from a fake input device in the order A down, B down, B
 * up, A up. The Activity's StringBuilder is the only shared state, and the final assertion fixes
 * both the content and the order of the callbacks.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.xj.gamesir.sdk.AxisEvent;
import com.xj.gamesir.sdk.ButtonEvent;
import com.xj.gamesir.sdk.CompositeButtonEvent;
import com.xj.gamesir.sdk.IGameSirEventListener;
import com.xj.gamesir.sdk.InputInterceptor;
import com.xj.gamesir.sdk.MouseEvent;
import com.xj.gamesir.sdk.StateEvent;
import com.xj.gamesir.sdk.floatwindow.FloatWindowService;
import com.xj.gamesir.sdk.model.GamesirButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowInputEvent;

/**
 * The game's side of the gamepad SDK: what its Activity writes, run under Robolectric with a
 * pad that Robolectric stands in for (a USB/HID pad's key events).
 */
@RunWith(RobolectricTestRunner.class)
public class GamepadExample {

	/** The game's Activity: it hands its input to the SDK and gets the pad's buttons back. */
	public static class GameActivity extends Activity implements IGameSirEventListener {
		InputInterceptor gamepad;
		/**
		 * Callbacks in arrival order, read by the test after dispatch, so a listener method only
		 * shows up in the result if it appends here.
		 */
		final StringBuilder seen = new StringBuilder();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Set before the InputInterceptor is built, so the constructor on the next line
			// already runs with reporting off.
			InputInterceptor.setReportEnabled(false);
			// The Activity is passed twice, once as the context and once as the
			// IGameSirEventListener that receives the callbacks below.
			gamepad = new InputInterceptor(this, this);
			// The name given here is what getCompositeName returns, so "dash" is the word that
			// appears in seen.
			gamepad.registerCompositeButtons("dash", GamesirButton.BUTTON_A, GamesirButton.BUTTON_B);
		}

		@Override
		protected void onResume() {
			super.onResume();
			gamepad.onResume();
		}

		@Override
		protected void onDestroy() {
			// Released before super.onDestroy, the reverse of onCreate, where the interceptor is
			// built after super.onCreate.
			gamepad.onDestroy();
			super.onDestroy();
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			// The || short-circuits: when the interceptor returns true, super is never called, so
			// the view hierarchy never sees the key.
			return gamepad.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
		}

		@Override
		public boolean dispatchGenericMotionEvent(MotionEvent event) {
			return gamepad.dispatchGenericMotionEvent(event) || super.dispatchGenericMotionEvent(event);
		}

		public void onGamesirButtonEvent(ButtonEvent event) {
			// Any action other than ACTION_DOWN is written as "up". The key code is the one the
			// SDK's event carries, and the test expects 64 for A and 128 for B rather than
			// Android's 96 and 97.
			seen.append(event.getAction() == KeyEvent.ACTION_DOWN ? "down " : "up ").append(event.getKeyCode()).append(';');
		}

		public void onGamesirCompositeButtonEvent(CompositeButtonEvent event) {
			seen.append(event.getCompositeName()).append(';');
		}

		/**
		 * Axis, mouse, state and touch callbacks are ignored, so only button and composite events
		 * reach seen.
		 */
		public void onGamesirAxisEvent(AxisEvent event) { }
		public void onGamesirMouseEvent(MouseEvent event) { }
		public void onGamesirStateEvent(StateEvent event) { }
		public void onGamesirTouch(int x, int y) { }
	}

	@Test
	public void padButtonsReachTheGame() {
		// Robolectric stands in for the system, which would start the SDK's panel service on bind
		Application app = RuntimeEnvironment.getApplication();
		// This is registered before setup() so the binder is already in place when the Activity's
		// create and resume run. buildService(...).get() returns the service without running its
		// onCreate, so onBind is the only method called on it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FloatWindowService.class),
				Robolectric.buildService(FloatWindowService.class).get().onBind(null));
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		InputDevice pad = ShadowInputDevice.makeInputDeviceNamed("Gamesir-G3s");
		shadowOf(pad).setVendorId(0x05ac);
		shadowOf(pad).setProductId(0x046f);
		for (int[] press : new int[][] { { KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A },
				{ KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B }, { KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B },
				{ KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A } }) {
			// The arguments are downTime, eventTime, action, key code, repeat 0, meta state 0,
			// device id 5 and scan code 0. The shadow then attaches the pad, so getDevice() on the
			// event returns it.
			KeyEvent event = new KeyEvent(0, 0, press[0], press[1], 0, 0, 5, 0);
			((ShadowInputEvent) Shadow.extract(event)).setDevice(pad);
			// This is true if either the interceptor or the Activity's default handling consumed
			// the key, and all four downs and ups must be consumed.
			assertTrue(game.dispatchKeyEvent(event));
		}
		System.out.println("gamepad example: " + game.seen);
		// Every down and up yields its button entry, and a "dash" entry follows each of the two
		// downs but neither up.
		assertEquals("down 64;dash;down 128;dash;up 128;up 64;", game.seen.toString());
	}
}
