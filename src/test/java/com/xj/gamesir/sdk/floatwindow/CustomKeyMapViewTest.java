/*
 * Opens the key-map window through MyWindowManager and drives it by clicks, checking each row's
 * labels and the stored map after a change, a reset and closing. row finds a row by its key-code
 * tag and joins its two labels. button searches the view tree depth first for a button by its
 * text, and windows lists the views held by the shadow window manager.
 */
package com.xj.gamesir.sdk.floatwindow;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The key-map window as the panel's custom-key button opens it. */
@RunWith(RobolectricTestRunner.class)
public class CustomKeyMapViewTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	private List<View> windows() {
		return ((ShadowWindowManagerImpl) Shadow.extract(MyWindowManager.getWindowManager(ctx))).getViews();
	}

	private static String row(View window, int keyCode) {
		ViewGroup row = window.findViewWithTag(keyCode);
		// Rows are tagged with the boxed int key code; the first child holds the key's label and
		// the second its targets.
		return ((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText();
	}

	private static View button(View view, String text) {
		// contentEquals compares against whatever CharSequence the button holds, which need not be
		// a String.
		if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = button(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void windowShowsKeysChangesATargetResetsAndCloses() {
		// the window manager and the open window are static: none left by another test
		ReflectionHelpers.setStaticField(MyWindowManager.class, "keyMapView", null);
		ReflectionHelpers.setStaticField(MyWindowManager.class, "windowManager", null);
		CustomKeyMapView.getKeyMaps(ctx);
		CustomKeyMapView.setKeyTag(ctx, 64, "Fire");
		// Adds 512 as a second target of 128, which the row shows as B -> B Y.
		CustomKeyMapView.addKey(ctx, 128, 512);
		MyWindowManager.createKeyMapWindow(ctx);
		View window = windows().get(0);
		// Key 64 keeps its default target A but shows its tag Fire; 1048576 is a key this test
		// never changed.
		assertEquals("Fire -> A", row(window, 64));
		assertEquals("B -> B Y", row(window, 128));
		assertEquals("LS-LEFT -> LS-LEFT", row(window, 1048576));

		// Clicking a row selects it; the next target button replaces all of its targets, so 128
		// goes from [128, 512] to [256].
		window.findViewWithTag(128).performClick();
		button(window, "X").performClick();
		assertEquals("B -> X", row(window, 128));
		assertEquals(asList(256), CustomKeyMapView.getKeyMaps(ctx).get(128));

		// Reset brings 128 back to [128], dropping the added 512 as well.
		button(window, "重置").performClick();
		assertEquals("B -> B", row(window, 128));
		assertEquals(asList(128), CustomKeyMapView.getKeyMaps(ctx).get(128));

		button(window, "关闭").performClick();
		// Closing removes the view from the window manager rather than hiding it.
		assertTrue(windows().isEmpty());
	}
}
