/*
 * Checks XGCoreEntry.joinQQGroup. A key in the params JSON is used directly. Without params, the
 * key comes from the config that InitService fetches from the server's auth URL and saves. The key
 * ends up in the data URI of the started activity. A missing key, or no app able to take that
 * activity intent, gives false.
 */
package com.syverio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.syverio.client.api.utils.XGInfo;
import com.syverio.client.api.utils.XGSharePreferenceUtils;
import com.syverio.client.core.XGCoreEntry;
import com.syverio.client.core.service.InitService;
import com.syverio.client.stub.GameServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** XGCoreEntry.joinQQGroup. */
@RunWith(RobolectricTestRunner.class)
public class XGCoreEntryTest {
	private final GameServerStub server = new GameServerStub();
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		server.start();
		// InitService fetches its config from the auth URL, so pointing it at the server lets the
		// test control the saved key.
		XGInfo.setConfigProperties("{\"XgAuthUrl\":\"" + server.getBaseUrl() + "\",\"XgPrivacyUrl\":\"\"}");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String openedKeyQuery() {
		// getNextStartedActivity takes the intent off the queue, so each call sees a new one; if
		// none was started, this throws.
		String uri = shadowOf(activity).getNextStartedActivity().getData().toString();
		// Returns from the last URL-encoded "&", so "%26k%3DfromParams" is "&k=fromParams".
		return uri.substring(uri.lastIndexOf("%26"));
	}

	@Test
	public void joinsWithKeyFromParamsOrFromServerConfig() throws Exception {
		assertTrue(XGCoreEntry.getInstance().joinQQGroup(activity, "{\"key\":\"fromParams\"}"));
		assertEquals("%26k%3DfromParams", openedKeyQuery());

		// no params: the key of the config InitService fetched from the server and saved
		server.setQqGroupKey("fromServer");
		// The config arrives asynchronously; the loop below polls for it the same way
		// SyverioGameTest's await does.
		InitService.initSyveRioConfig(activity);
		XGSharePreferenceUtils prefs = XGSharePreferenceUtils.getInstance(activity);
		for (int i = 0; i < 500 && prefs.getStringValue("syverio_config_key").isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Empty params fall back to the key saved in the config.
		assertTrue(XGCoreEntry.getInstance().joinQQGroup(activity, ""));
		assertEquals("%26k%3DfromServer", openedKeyQuery());
	}

	@Test
	public void noKeyOrNoAppGivesFalse() {
		// A null or key-less JSON returns false before starting anything.
		assertFalse(XGCoreEntry.getInstance().joinQQGroup(activity, null));
		assertFalse(XGCoreEntry.getInstance().joinQQGroup(activity, "{\"other\":1}"));
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		// With checkActivities on, starting an activity that nothing resolves fails, so
		// joinQQGroup returns false and shows a toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertFalse(XGCoreEntry.getInstance().joinQQGroup(activity, "{\"key\":\"k\"}"));
		assertEquals("未安装手机QQ或安装的版本不支持", ShadowToast.getTextOfLatestToast());
	}
}
