/*
 * Records every listener callback as a short string in got or a nine-value row in axes, so a test
 * can compare what the game received with a literal list. Before each test, resetGamepadState
 * clears the static state that the SDK keeps between instances and caches support mode 0. A test
 * therefore starts from mode 0 unless it calls cacheSupportMode and then builds a new
 * InputInterceptor. The key, stick and pad helpers build Android events bound to a shadow input
 * device. packet and primeLink act as a Bluetooth link: each broadcasts a report and drains the
 * main looper so the receiver has handled it before the test asserts.
 */
package com.xj.gamesir.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.xj.gamesir.sdk.floatwindow.FloatWindowService;
import com.xj.gamesir.sdk.model.TouchMode;
import com.xj.gamesir.sdk.receiver.CodeReceiverHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Shared set-up for the gamepad tests: a listener that records what the game receives, and event makers. */
@RunWith(RobolectricTestRunner.class)
public abstract class GamepadTestBase implements IGameSirEventListener {
	/**
	 * Index sent as KEY_INDEX in every link report; the device ids used for key and motion events
	 * (11, 12, 21, 31 and so on) never equal it, so the link always counts as a pad of its own.
	 */
	protected static final int SPP_ID = 7001;
	protected Context ctx;
	/** "B64v@1": button 64 down on pad 1; "C" composite, "M" mouse, "T" touch, "S" state. */
	protected final List<String> got = new ArrayList<>();
	/** left X, left Y, right Z, right RZ, L2, R2, hat X, hat Y, pad */
	protected final List<float[]> axes = new ArrayList<>();

	/**
	 * Runs before every test; ctx must be set first because cacheSupportMode reads preferences
	 * through it.
	 */
	@Before
	public void resetGamepadState() {
		ctx = RuntimeEnvironment.getApplication();
		// Mode 0, no pad list and a current timestamp, so an interceptor built in the test reads
		// mode 0 rather than whatever an earlier test cached.
		cacheSupportMode(0, null);
		InputInterceptor.setReportEnabled(false);
		InputInterceptor.enableKeyCustMap = false;
		// These connection flags and the composite maps below are static, so without this reset
		// they would survive from one test to the next.
		InputInterceptor.gamesirBLEConnected = InputInterceptor.gamesirHidConnected = InputInterceptor.gamesirSppConnected = false;
		InputInterceptor.allComButtonMap.clear();
		CodeReceiverHelper.allComButtonMap.clear();
		// Touch mode and touchpad buttons live in a singleton and would otherwise keep a previous
		// test's setup.
		G5TouchBtnsManager.setMode(TouchMode.OriginalMode);
		G5TouchBtnsManager.getInstance().removeAll();
		// pad indexes and held-key masks are static: another test may have left pads seen or keys held
		ReflectionHelpers.setStaticField(GamesirIndex.class, "indexes", new SparseIntArray());
		ReflectionHelpers.setStaticField(InputInterceptor.class, "buttonStates", new int[4]);
		// onResume binds the panel's service; hand it the service's own binder
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(ctx, FloatWindowService.class),
				Robolectric.buildService(FloatWindowService.class).get().onBind(null));
	}

	/** What the last report from the server left in gamesir_config (fresh, so no new report is sent). */
	protected void cacheSupportMode(int mode, String padList) {
		// commit writes synchronously, so the values are stored before the next InputInterceptor
		// constructor reads them; a lastTime of now is what makes the cache fresh.
		ctx.getSharedPreferences("gamesir_config", 0).edit().putBoolean("gamesir_isFirst", false)
				.putLong("gamesir_lastTime", System.currentTimeMillis()).putInt("gamesir_forbidden", mode)
				.putString("gamesir_gamesirlist", padList).commit();
	}

	/**
	 * Name, vendor and product are the fields the pad detection tests vary, so these three are all
	 * a test sets.
	 */
	protected static InputDevice pad(String name, int vendor, int product) {
		InputDevice device = org.robolectric.shadows.ShadowInputDevice.makeInputDeviceNamed(name);
		shadowOf(device).setVendorId(vendor);
		shadowOf(device).setProductId(product);
		return device;
	}

	protected static KeyEvent key(int action, int code, int deviceId, InputDevice device) {
		// Times, repeat, meta state and scan code are all 0; only action, code and device id vary.
		// The device has to be attached through the shadow because KeyEvent has no public setter
		// for it.
		KeyEvent event = new KeyEvent(0, 0, action, code, 0, 0, deviceId, 0);
		((ShadowInputEvent) Shadow.extract(event)).setDevice(device);
		return event;
	}

	/**
	 * One-pointer ACTION_MOVE from a joystick source with only left X, left Y and hat X set; every
	 * other axis reads 0, which is why the axis rows show zeros there.
	 */
	protected static MotionEvent stick(float x, float y, float hatX, int deviceId, InputDevice device) {
		MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		coords.setAxisValue(MotionEvent.AXIS_X, x);
		coords.setAxisValue(MotionEvent.AXIS_Y, y);
		coords.setAxisValue(MotionEvent.AXIS_HAT_X, hatX);
		MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
				new MotionEvent.PointerProperties[] { properties }, new MotionEvent.PointerCoords[] { coords },
				0, 0, 1, 1, deviceId, 0, InputDevice.SOURCE_JOYSTICK, 0);
		((ShadowInputEvent) Shadow.extract(event)).setDevice(device);
		return event;
	}

	/** A report as the Bluetooth link broadcasts it: pressed KEY_CODE positions, KEY_3D, optional KEY_TOUCH. */
	protected void packet(int index, int[] pressed, float[] key3d, int[] touch) {
		// 43 slots, one per KEY_CODE position, with 1 marking a pressed position; a position of 43
		// or more throws ArrayIndexOutOfBoundsException.
		int[] code = new int[43];
		for (int position : pressed) {
			code[position] = 1;
		}
		// Without key3d an array of eight zeros is sent, so the report always carries axes.
		Intent intent = new Intent("KEY_CODE_FROM_SERVICE_SDK").setPackage(ctx.getPackageName())
				.putExtra("KEY_INDEX", index).putExtra("KEY_CODE", code)
				.putExtra("KEY_3D", key3d == null ? new float[8] : key3d);
		// Without touch, the KEY_TOUCH extra is left out instead of being sent empty.
		if (touch != null) {
			intent.putExtra("KEY_TOUCH", touch);
		}
		ctx.sendBroadcast(intent);
		// Broadcasts are delivered on the main looper; idling it runs the receiver before packet
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A first report of a link, all released: the receiver drops a pad's very first report. */
	protected void primeLink(int index) {
		// The report that gets dropped is all released, so it cannot hide a press that a test
		// later expects.
		packet(index, new int[0], null, null);
		// Anything the priming report did produce is discarded, so later assertions start from
		// empty lists.
		got.clear();
		axes.clear();
	}

	@Override
	public void onGamesirAxisEvent(AxisEvent e) {
		// Slot 8 is the pad index; slots 2 and 3 are the right stick, where the key-map and
		// touchpad tests look for redirected input.
		axes.add(new float[] { e.getLeft3DX(), e.getLeft3DY(), e.getRight3DZ(), e.getRight3DRZ(), e.getL2(),
				e.getR2(), e.getHatX(), e.getHatY(), e.getGamepadIndex() });
	}

	@Override
	public void onGamesirButtonEvent(ButtonEvent e) {
		// For example, BUTTON_B down on pad 2 gives B128v@2; any action other than ACTION_DOWN is
		// written as ^.
		got.add("B" + e.getKeyCode() + (e.getAction() == KeyEvent.ACTION_DOWN ? "v@" : "^@") + e.getGamepadIndex());
	}

	@Override
	public void onGamesirCompositeButtonEvent(CompositeButtonEvent e) {
		got.add("C" + e.getCompositeName() + (e.getAction() == KeyEvent.ACTION_DOWN ? "v@" : "^@") + e.getGamepadIndex());
	}

	@Override
	public void onGamesirMouseEvent(MouseEvent e) {
		// Mouse events carry no pad index: M, then wheel, x and y.
		got.add("M" + e.getWheel() + "," + e.getX() + "," + e.getY());
	}

	@Override
	public void onGamesirStateEvent(StateEvent e) {
		// A state event is recorded as S followed by its state value.
		got.add("S" + e.getState());
	}

	@Override
	public void onGamesirTouch(int x, int y) {
		// Touch gives only coordinates; a lifted touch reaches the tests as 0,0.
		got.add("T" + x + "," + y);
	}
}
