/*
 * Exercises the floating panel as a game sees it: the bound FloatWindowService, an
 * InputInterceptor asking for the connect icon, and the small icon that opens the big panel. The
 * panel's HID, SPP, settings, custom-key and hide tiles are each used, and removal is checked once
 * the app leaves the foreground. The helpers read MyWindowManager's static window fields, so null
 * means that window is not showing. The second test makes addView fail, then checks that a later
 * attempt still opens the panel.
 */
package com.xj.gamesir.sdk.floatwindow;

import static com.xj.gamesir.sdk.bluetooth.BtTestSupport.app;
import static com.xj.gamesir.sdk.bluetooth.BtTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.xj.gamesir.sdk.InputInterceptor;
import com.xj.gamesir.sdk.bluetooth.BtTestSupport;
import com.xj.gamesir.sdk.bluetooth.HidLinkTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FloatPanelTest {

	static View window(String name) {
		// The field names must match MyWindowManager; the result is null when that window is not
		// showing.
		return ReflectionHelpers.getStaticField(MyWindowManager.class, name);
	}

	/** Graphics are LEGACY (sizes, not pixels): the connected icon is 48 px wide, the other 44. */
	static int iconWidth() {
		ImageView icon = (ImageView) ((ViewGroup) window("smallWindowView")).getChildAt(0);
		// Reading the width requires the icon's drawable to be a BitmapDrawable.
		return ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ViewGroup big() {
		return (ViewGroup) window("bigWindowView");
	}

	static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// Down and up share one time and point, so the view sees a tap with no movement.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	@After
	public void leaveNoPadConnected() {
		// Runs after each test, even a failing one, and clears any connection flags and window
		// fields the panel set.
		BtTestSupport.reset();
	}

	@Test
	public void panelShowsConnectsAndHides() {
		BluetoothAdapter adapter = BtTestSupport.reset();
		HidLinkTest.HidHost hidHost = new HidLinkTest.HidHost();
		shadowOf(adapter).setProfileProxy(4, hidHost);
		BluetoothDevice pad = BtTestSupport.pad("00:11:22:33:44:03", "Gamesir-G3s");
		shadowOf(adapter).setBondedDevices(Collections.singleton(pad));
		// The system creates the bound service.
		ServiceController<FloatWindowService> service = Robolectric.buildService(FloatWindowService.class).create();
		// The service is created by hand and its binder registered so the interceptor's bind
		// reaches it. resumedInterceptor is not used here, since it declares this service
		// unbindable.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), FloatWindowService.class), service.get().onBind(null));
		BtTestSupport.Recorder listener = new BtTestSupport.Recorder();
		InputInterceptor interceptor = new InputInterceptor(app(), listener);
		// Set before onResume, so the small icon is shown as the interceptor resumes.
		interceptor.setDisplayConnectIcon();
		interceptor.onResume();

		waitFor("small icon", () -> window("smallWindowView") != null);
		assertEquals(44, iconWidth());
		// Tapping replaces the icon with the big panel; both are checked, because the small one
		// must also be gone.
		tap(window("smallWindowView"));
		assertNull(window("smallWindowView"));
		ViewGroup big = big();
		assertNotNull(big);

		// HID tile: connects the paired pad; the ACL broadcast then updates the status lines and the icon.
		((View) big.findViewById(10001).getParent()).performClick();
		// The tile's click connects the bonded pad through hidHost at once, but the status lines
		// only change after the ACL broadcast.
		assertEquals(Collections.singletonList(pad), hidHost.getConnectedDevices());
		app().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, pad));
		// Idling lets the registered receiver handle the broadcast before the texts are read.
		idle();
		assertEquals("断开", ((TextView) big.findViewById(10001)).getText().toString());
		assertEquals("Gamesir-G3s HID模式连接成功", ((TextView) big.findViewById(10003)).getText().toString());
		// SPP tile: starts the SPP service for the paired pad.
		((View) big.findViewById(10002).getParent()).performClick();
		Intent spp;
		// Other started services are skipped until a GamesirService intent turns up. If none was
		// started, the loop ends at null, which assertNotNull catches.
		while ((spp = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
				&& !spp.getComponent().getClassName().endsWith("GamesirService")) {
		}
		assertNotNull(spp);

		// Bluetooth button: the system's settings; custom-key button: the key-map window in place of the panel.
		((ViewGroup) big.getChildAt(2)).getChildAt(1).performClick();
		// The settings button is second in the panel's third child row; it starts the system
		// activity and also closes the panel.
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
		assertNull(big());
		// Reopens the panel; idling lets it appear before its children are looked up.
		interceptor.openConnectDialog();
		idle();
		((ViewGroup) big().getChildAt(2)).getChildAt(0).performClick();
		// The custom-key button, first in that row, swaps the panel for the key-map window.
		assertNull(big());
		assertNotNull(window("keyMapView"));
		// The interceptor's open and close calls take effect only once the main looper runs, so
		// each is followed by idle.
		interceptor.closeCustKeyMapView();
		idle();
		assertNull(window("keyMapView"));
		interceptor.openCustKeyMapView();
		idle();
		assertNotNull(window("keyMapView"));

		// Hide tile: back to the small icon, now showing the connected picture.
		interceptor.openConnectDialog();
		idle();
		((ViewGroup) big().getChildAt(0)).getChildAt(6).performClick();
		assertNull(big());
		assertEquals(48, iconWidth());
		// Open then close with no idle in between: once the looper runs, no panel is showing.
		interceptor.openConnectDialog();
		interceptor.closeConnectDialog();
		idle();
		assertNull(big());

		// Out of the front: the timer removes the windows.
		ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(app().getPackageName(), 1, null);
		// IMPORTANCE_CACHED marks the app as out of the front, and the shadow ActivityManager
		// reports only this process.
		background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
		// Nothing is called here: the panel's timer notices the change by itself, so its period
		// must fit within waitFor's roughly five seconds.
		waitFor("windows removed", () -> !MyWindowManager.isWindowShowing() && window("keyMapView") == null);
		// Ends the bound service before the next test; @After then resets the static state.
		service.destroy();
	}

	@Test
	public void panelRefusedByTheSystemIsTriedAgain() {
		BtTestSupport.reset();
		// The real manager is kept to pass every other call through and to be restored afterwards.
		WindowManager system = MyWindowManager.getWindowManager(app());
		// No overlay permission: the system refuses to add the window.
		ReflectionHelpers.setStaticField(MyWindowManager.class, "windowManager", Proxy.newProxyInstance(
				WindowManager.class.getClassLoader(), new Class<?>[] {WindowManager.class}, (proxy, method, args) -> {
					if (method.getName().equals("addView")) {
						throw new WindowManager.BadTokenException("permission denied for window type");
					}
					// Every call other than addView goes to the real manager unchanged.
					return method.invoke(system, args);
				}));
		MyWindowManager.createBigWindow(app());
		// createBigWindow must absorb the failure: no exception reaches the test and no window
		// counts as showing.
		assertFalse(MyWindowManager.isWindowShowing());

		ReflectionHelpers.setStaticField(MyWindowManager.class, "windowManager", system);
		// With the real manager back, the same call opens the panel, so a refused attempt leaves
		// nothing blocking a retry.
		MyWindowManager.createBigWindow(app());
		assertNotNull(big());
		// removeBigWindow also clears the static field, which big() reads.
		MyWindowManager.removeBigWindow(app());
		assertNull(big());
	}
}
