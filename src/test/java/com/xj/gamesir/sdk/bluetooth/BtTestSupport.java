/*
 * Gives the Bluetooth and panel tests one way to start from a known state and to watch what the
 * SDK reports. reset must run first in each test: it clears static singletons, window fields and
 * connection flags by reflection, turns off reports and enables the shadow adapter.
 * resumedInterceptor then builds and resumes the game-side InputInterceptor with a Recorder as its
 * listener. pad names a shadow device, and waitFor pumps the main looper while worker threads
 * progress.
 */
package com.xj.gamesir.sdk.bluetooth;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.xj.gamesir.sdk.AxisEvent;
import com.xj.gamesir.sdk.ButtonEvent;
import com.xj.gamesir.sdk.CompositeButtonEvent;
import com.xj.gamesir.sdk.IGameSirEventListener;
import com.xj.gamesir.sdk.InputInterceptor;
import com.xj.gamesir.sdk.MouseEvent;
import com.xj.gamesir.sdk.StateEvent;
import com.xj.gamesir.sdk.floatwindow.FloatWindowConfig;
import com.xj.gamesir.sdk.floatwindow.FloatWindowService;
import com.xj.gamesir.sdk.floatwindow.MyWindowManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up of the Bluetooth and panel tests: the SDK's static state made fresh for each test
 * (Robolectric keeps app classes loaded between tests), the pad, a listener that records events.
 */
public class BtTestSupport {

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Fresh singletons and flags, Bluetooth on, no usage reports (no network in tests). */
	public static BluetoothAdapter reset() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Nulling instance makes the next getInstance build a new BluetoothInstance. The adapter
		// field is set again because a test may have cleared it.
		ReflectionHelpers.setStaticField(BluetoothInstance.class, "instance", null);
		ReflectionHelpers.setStaticField(BluetoothInstance.class, "adapter", adapter);
		// These strings must match MyWindowManager's static field names exactly; ReflectionHelpers
		// throws on a name that does not exist.
		for (String view : new String[] {"smallWindowView", "bigWindowView", "keyMapView", "smallWindowParams", "windowManager"}) {
			ReflectionHelpers.setStaticField(MyWindowManager.class, view, null);
		}
		MyWindowManager.isHIDConnnected = MyWindowManager.isSPPConnnected = MyWindowManager.isBLEConnnected = false;
		MyWindowManager.isUSBConnnected = false;
		InputInterceptor.gamesirHidConnected = InputInterceptor.gamesirSppConnected = InputInterceptor.gamesirBLEConnected = false;
		FloatWindowConfig.displayConnectIcon = false;
		InputInterceptor.setReportEnabled(false);
		InputInterceptor.scanTime = 10 * 1000;
		// The preferences mark a run that is not the first, with the current time as the last
		// time. commit writes synchronously, so the values are in place before the test goes on.
		app().getSharedPreferences("gamesir_config", Context.MODE_PRIVATE).edit()
				.putBoolean("gamesir_isFirst", false).putLong("gamesir_lastTime", System.currentTimeMillis()).commit();
		// Bluetooth is enabled last, so every test starts with it on unless the test turns it off
		// itself.
		shadowOf(adapter).setEnabled(true);
		return adapter;
	}

	/** The game's side: an interceptor, resumed (the panel service is left out: no binder for it here). */
	public static InputInterceptor resumedInterceptor(IGameSirEventListener listener) {
		// Declaring FloatWindowService unbindable lets the interceptor's bind attempt fail under
		// Robolectric instead of needing a binder.
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(app(), FloatWindowService.class));
		InputInterceptor interceptor = new InputInterceptor(app(), listener);
		interceptor.onResume();
		return interceptor;
	}

	public static BluetoothDevice pad(String mac, String name) {
		// The name is set on the shadow because tests depend on it; SppLinkTest, for example,
		// expects the Gamesir pad to be chosen over a Headset.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		ShadowBluetoothDevice shadow = shadowOf(device);
		shadow.setName(name);
		return device;
	}

	/** Runs the main looper until the condition holds: links work on their own threads. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// 500 rounds of about 10 ms give roughly five seconds before failing. The looper is idled
		// before each check so that work posted to the main thread is seen.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early and falls through to the failure.
				break;
			}
		}
		fail("timed out waiting for " + what);
	}

	public static class Recorder implements IGameSirEventListener {
		public final List<Integer> states = new ArrayList<>();
		public final List<ButtonEvent> buttons = new ArrayList<>();
		public final List<AxisEvent> axes = new ArrayList<>();

		@Override
		public void onGamesirAxisEvent(AxisEvent event) {
			axes.add(event);
		}

		@Override
		public void onGamesirButtonEvent(ButtonEvent event) {
			// A copy keeps the key code, action and gamepad index as they were delivered, even if
			// the event object is changed later.
			ButtonEvent copy = new ButtonEvent();
			copy.setKeyCode(event.getKeyCode());
			copy.setAction(event.getAction());
			copy.setGamepadIndex(event.getGamepadIndex());
			buttons.add(copy);
		}

		@Override
		public void onGamesirMouseEvent(MouseEvent event) {
		}

		@Override
		public void onGamesirStateEvent(StateEvent event) {
			// Only the numeric code is kept; tests compare these lists against codes such as 7 to
			// 14.
			states.add(event.getState());
		}

		@Override
		public void onGamesirTouch(int x, int y) {
		}

		@Override
		public void onGamesirCompositeButtonEvent(CompositeButtonEvent event) {
		}
	}
}
