/*
 * Drives the SYVERIO singleton the way a game would, against a GameServerStub on the local
 * machine. GameSDK calls are checked through log lines tagged "GameSDK". Channel-side events are
 * injected by pulling the GSCallback that init stored in GameSDK. start sets the user callback,
 * calls onCreate, then polls until the fetched config is saved. Most tests assume that state.
 * Asynchronous results are awaited by polling while idling the Robolectric main looper.
 */
package com.syverio.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gs.android.GameSDK;
import com.gs.android.base.interfaces.GSCallback;
import com.syverio.client.api.IXGSDK;
import com.syverio.client.api.SYVERIO;
import com.syverio.client.api.callback.PayCallBack;
import com.syverio.client.api.callback.ShareCallBack;
import com.syverio.client.api.callback.UserCallBack;
import com.syverio.client.api.entity.PayInfo;
import com.syverio.client.api.entity.PayResult;
import com.syverio.client.api.entity.RoleInfo;
import com.syverio.client.api.entity.ShareInfo;
import com.syverio.client.api.utils.XGSharePreferenceUtils;
import com.syverio.client.core.dialog.PrivacyDialogView;
import com.syverio.client.stub.GameServerStub;
import com.xj.gamesir.sdk.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The game-channel SDK driven through SYVERIO as a game does, against the game
 * server stand-in on 127.0.0.1 and the GameSDK stand-in (whose calls show in its log).
 */
@RunWith(RobolectricTestRunner.class)
public class SyverioGameTest {
	private final GameServerStub server = new GameServerStub();
	/**
	 * A process-wide singleton shared by every test, so the config and login state set in one test
	 * can carry into the next.
	 */
	private final SYVERIO sdk = SYVERIO.getInstance();
	/**
	 * User-callback calls in arrival order, as "kind code ..." strings; last() reads the newest.
	 */
	private final List<String> events = new ArrayList<String>();
	private String authInfo;
	private String payEvent;
	private PayResult payResult;
	private Activity activity;

	/**
	 * Keeps only the latest outcome. Tests set payResult to null before each pay so that await
	 * waits for the new result.
	 */
	private final PayCallBack payCallBack = new PayCallBack() {
		@Override
		public void onPaySuccess(PayInfo payInfo, PayResult result) {
			payEvent = "success";
			payResult = result;
		}

		@Override
		public void onPayFail(PayInfo payInfo, PayResult result) {
			payEvent = "fail";
			payResult = result;
		}

		@Override
		public void onPayCancel(PayInfo payInfo, PayResult result) {
			payEvent = "cancel";
			payResult = result;
		}
	};

	@Before
	public void setUp() throws Exception {
		server.start();
		String url = server.getBaseUrl();
		// All three service URLs point at the server. merchant_id and app_id reach GameSDK init,
		// as "init merchantId=m1 appId=a1" shows, and server_name appears as the zone in
		// notifyZone lines.
		sdk.setConfigProperties(new JSONObject().put("XgAppId", "1001").put("XgAppKey", "key")
				.put("XgProductId", "p1").put("XgPlanId", "plan").put("XgAuthUrl", url)
				.put("XgRechargeUrl", url).put("XgActivityUrl", url).put("XgPrivacyUrl", "")
				.put("merchant_id", "m1").put("app_id", "a1").put("server_name", "zone1").toString());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		// setPaid is static GameSDK state; resetting it keeps a paid flag from leaking into the
		// next test's payment.
		GameSDK.setPaid(false);
		server.stop();
	}

	/** The game's start: its user callback, then onCreate; waits until the game config is saved. */
	private void start(final Activity activity) throws Exception {
		// The callback must be set before onCreate, otherwise the "init 200" event would be
		// missed.
		sdk.setUserCallBack(new UserCallBack() {
			@Override
			public void onInitSuccess(int code, String msg, String data) {
				events.add("init " + code);
			}

			@Override
			public void onLoginSuccess(int code, String info) {
				events.add("login " + code);
				authInfo = info;
			}

			@Override
			public void onLoginFail(int code, String msg, String channelCode) {
				events.add("loginFail " + code + " " + msg + " " + channelCode);
			}

			@Override
			public void onLogoutFinish(int code, String msg) {
				events.add("logout " + code + " " + msg);
			}
		});
		sdk.onCreate(activity);
		// Init saves the fetched game config asynchronously; an empty value means it has not
		// arrived yet.
		await(() -> !XGSharePreferenceUtils.getInstance(activity).getStringValue("syverio_config_key").isEmpty());
	}

	/**
	 * Up to 500 rounds of 10 ms, about 5 seconds. The final assert fails the test if the condition
	 * never holds.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			// Runs work posted to the main thread, which does not execute until the looper is
			// idled.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** What the GameSDK stand-in was asked, one line each. */
	private static String sdkLog() {
		// Each entry ends with a newline, so endsWith(x + "\n") checks that x was the last GameSDK
		// call.
		StringBuilder sb = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameSDK")) {
			sb.append(item.msg).append('\n');
		}
		return sb.toString();
	}

	/** The callback the channel handed GameSDK.init, to bring the channel SDK's own events. */
	private static GSCallback channelEvents() throws Exception {
		// Read by reflection from GameSDK's private field; it is null if init has not run.
		Field field = GameSDK.class.getDeclaredField("callback");
		field.setAccessible(true);
		return (GSCallback) field.get(GameSDK.getInstance());
	}

	private String last() {
		return events.get(events.size() - 1);
	}

	private static RoleInfo role(String name) {
		RoleInfo role = new RoleInfo();
		role.setUid("u1");
		role.setRoleId("r1");
		role.setRoleName(name);
		role.setServerId("s1");
		role.setServerName("S1");
		return role;
	}

	@Test
	public void startInitsChannelSavesConfigAndAsksForPrivacyAgreement() throws Exception {
		String privacyUrl = server.getBaseUrl() + "/privacy";
		// Only XgPrivacyUrl changes; setConfigProperties keeps the keys set in setUp, as
		// SyverioRulesTest shows for earlier keys.
		sdk.setConfigProperties(new JSONObject().put("XgPrivacyUrl", privacyUrl).toString());
		server.setQqGroupKey("qk");
		start(activity);
		assertEquals(Arrays.asList("init 200"), events);
		assertTrue(sdkLog().contains("init merchantId=m1 appId=a1"));
		assertTrue(sdkLog().contains("setNightPushEnabled false"));
		String config = XGSharePreferenceUtils.getInstance(activity).getStringValue("syverio_config_key");
		assertEquals("qk", new JSONObject(config).getJSONObject("qqGroup").getString("key"));

		// first start: the privacy page, retried once after a load error, then shown
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof PrivacyDialogView && dialog.isShowing());
		WebView web = dialog.findViewById(R.id.wv_xg_privacy);
		View progress = dialog.findViewById(R.id.rl_progressbar);
		assertEquals(privacyUrl, shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// First error: at the next onPageFinished the dialog reloads that URL once, keeping the
		// page hidden and the progress shown.
		client.onReceivedError(web, null, null);
		client.onPageFinished(web, privacyUrl + "?again");
		assertEquals(privacyUrl + "?again", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.INVISIBLE, web.getVisibility());
		assertEquals(View.VISIBLE, progress.getVisibility());
		// Second error: no further reload (the last URL stays "?again"), the page is shown and the
		// progress hidden, so only one retry is made.
		client.onReceivedError(web, null, null);
		client.onPageFinished(web, privacyUrl + "?offline");
		assertEquals(privacyUrl + "?again", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, progress.getVisibility());
		dialog.findViewById(R.id.bt_agree).performClick();
		assertFalse(dialog.isShowing());
		// Agreeing stores a timestamp greater than 0 under AGREE_XG_PRIVACY_TIME.
		long agreed = XGSharePreferenceUtils.getInstance(activity).getLongValue(IXGSDK.AGREE_XG_PRIVACY_TIME);
		assertTrue(agreed > 0);

		// a newer agreement on the server asks again; disagree stores 0 and closes the game
		server.setAgreementUpdateTime(agreed + 1);
		Thread.sleep(5);
		Activity next = Robolectric.buildActivity(Activity.class).setup().get();
		start(next);
		// ShadowDialog counts every dialog shown in this test, so 2 means the second start opened
		// a new one.
		await(() -> ShadowDialog.getShownDialogs().size() == 2);
		Dialog again = ShadowDialog.getLatestDialog();
		assertTrue(again instanceof PrivacyDialogView && again.isShowing());
		again.findViewById(R.id.bt_disagree).performClick();
		assertEquals(0, XGSharePreferenceUtils.getInstance(next).getLongValue(IXGSDK.AGREE_XG_PRIVACY_TIME));
		assertTrue(next.isFinishing());
	}

	@Test
	public void signInLogoutSwitchAndInvalidAccountReachTheGame() throws Exception {
		start(activity);
		// No await is needed: the login callback has already been recorded when login returns.
		sdk.login(activity, "");
		assertEquals("login 200", last());
		// 1 while logged in, 0 after logout, switch or invalid account.
		assertEquals(1, sdk.getUserState());
		JSONObject auth = new JSONObject(authInfo);
		assertTrue(auth.getString("uid").startsWith("guest_"));
		assertEquals("guest", auth.getString("userName"));
		assertFalse(auth.getString("token").isEmpty());

		sdk.logout(activity, "");
		assertEquals("logout 200 Succes.", last());
		assertEquals(0, sdk.getUserState());
		sdk.login(activity, "");
		// A switch reports to the game as a plain logout with the same code and message.
		sdk.switchAccount(activity, "");
		assertEquals("logout 200 Succes.", last());
		assertEquals(0, sdk.getUserState());
		sdk.login(activity, "");
		// A channel "account invalid" event becomes a logout with message "gameExitAndReLogin".
		channelEvents().onAccountInvalid();
		assertEquals("logout 200 gameExitAndReLogin", last());
		assertEquals(0, sdk.getUserState());
		channelEvents().onLoginFailure(7, "denied");
		// Channel failure 7 becomes game code 1100, with the channel's message and its code as the
		// third field.
		assertEquals("loginFail 1100 denied 7", last());
		// code 4 (USER_DISAGREE) goes to gameExit, which ends the process: not run here
	}

	@Test
	public void payNotifiesZoneThenPaysTheServersOrder() throws Exception {
		start(activity);
		sdk.login(activity, "");
		PayInfo info = new PayInfo();
		info.setGameTradeNo("G1");
		info.setRoleId("r1");
		info.setRoleName("Hero");
		info.setServerId("s1");
		info.setProductId("gem");
		// Pay first gets an order from the recharge URL, then calls GameSDK, and answers through
		// payCallBack later; hence the await.
		sdk.pay(activity, info, payCallBack);
		await(() -> payResult != null);
		String log = sdkLog();
		// The last two fields are null here, while the role test's notifyZone after onEnterGame
		// shows "s1 S1", so they do not come from PayInfo.setServerId.
		int zone = log.indexOf("notifyZone zone1 r1 Hero null null");
		// notifyZone must come before pay. The outTradeNo is the XG trade number, and notifyUrl is
		// the recharge URL plus "/pay-notify/bilien/1001/v1", built from the channel id and
		// XgAppId.
		assertTrue(zone >= 0 && zone < log.indexOf("pay serverId=s1 outTradeNo=" + payResult.getXgTradeNo()
				+ " productId=gem notifyUrl=" + server.getBaseUrl() + "/pay-notify/bilien/1001/v1"));
		// the billing stand-in answers unpaid
		assertEquals("fail", payEvent);
		assertEquals(2000, payResult.getCode());
		assertEquals("G1", payResult.getGameTradeNo());
		assertEquals("-1", payResult.getChannelCode());
		assertTrue(payResult.getXgTradeNo().startsWith("XG"));
		// A later channel failure with code 1000 reaches the same callback as onPayCancel, and
		// does so synchronously.
		channelEvents().onPayFailure(1000, "cancelled");
		assertEquals("cancel", payEvent);

		GameSDK.setPaid(true);
		payResult = null;
		sdk.pay(activity, info, payCallBack);
		await(() -> payResult != null);
		assertEquals("success", payEvent);
		assertEquals(200, payResult.getCode());
		// On success the channel message carries both trade numbers: out_trade_no equals the XG
		// trade number and bs_trade_no starts with "bs".
		assertTrue(payResult.getChannelMsg().startsWith("out_trade_no = " + payResult.getXgTradeNo() + ", bs_trade_no = bs"));

		// no order from the server
		sdk.setConfigProperties(new JSONObject().put("XgRechargeUrl", server.getBaseUrl() + "/none").toString());
		payResult = null;
		sdk.pay(activity, info, payCallBack);
		await(() -> payResult != null);
		assertEquals("fail", payEvent);
		assertEquals(404, payResult.getCode());
	}

	private static ShareInfo share(String channel, String picture, String text) {
		ShareInfo info = new ShareInfo();
		info.setShareChannel(channel);
		info.setSharePicturePath(picture);
		info.setShareContent(text);
		return info;
	}

	@Test
	public void shareToFacebookOrTwitterReachesShareCallBack() throws Exception {
		start(activity);
		final List<String> shared = new ArrayList<String>();
		ShareCallBack callBack = new ShareCallBack() {
			@Override
			public void onShareSuccess(String data) {
				shared.add("ok " + data);
			}

			@Override
			public void onShareFail(String data) {
				shared.add("fail " + data);
			}
		};
		sdk.share(activity, share("facebook", "/sdcard/a.png", null), callBack);
		sdk.share(activity, share("facebook", null, "hi"), callBack);
		// Twitter with both returns "text file-URI". The "other" channel gets no callback at all,
		// so the five shares plus the failure event give exactly five entries.
		sdk.share(activity, share("twitter", "/sdcard/a.png", "hi"), callBack);
		sdk.share(activity, share("twitter", null, "hi"), callBack);
		sdk.share(activity, share("other", null, "hi"), callBack);
		channelEvents().onShareFailure(1, 3, "offline");
		assertEquals(Arrays.asList("ok file:///sdcard/a.png", "ok hi", "ok hi file:///sdcard/a.png", "ok hi",
				"fail offline"), shared);
	}

	@Test
	public void roleCallsCreateRoleAndNotifyZoneOncePerLogin() throws Exception {
		start(activity);
		sdk.login(activity, "");
		sdk.onCreateRole(role("Hero"));
		sdk.onEnterGame(role("Hero"));
		sdk.onRoleLevelup(role("Hero"));
		assertTrue(sdkLog().contains("createRole Hero r1 s1 S1"));
		// split(...).length - 1 counts occurrences: create, enter and level-up together produce
		// exactly one notifyZone.
		assertEquals(1, sdkLog().split("notifyZone zone1 r1 Hero s1 S1").length - 1);
		sdk.logout(activity, "");
		sdk.login(activity, "");
		// A role with an empty name does not notify. The next onEnterGame does, once for this
		// login, bringing the test's total to 2.
		sdk.onEnterGame(role(""));
		sdk.onEnterGame(role("Hero"));
		assertEquals(2, sdkLog().split("notifyZone").length - 1);
	}

	@Test
	public void userCenterTakesJsonOrTheStoredRoleAndExitIsTheGames() throws Exception {
		start(activity);
		sdk.openUserCenter(activity, "{\"roleId\":\"r2\",\"roleName\":\"Mage\",\"cpServerId\":\"s2\",\"customData\":\"c\"}");
		sdk.onEnterGame(role("Hero"));
		// Text that is not JSON falls back to the role stored by onEnterGame, with customData
		// empty, as the line ending "s1 \n" shows.
		sdk.openUserCenter(activity, "not json");
		assertTrue(sdkLog().contains("userCenter r2 Mage s2 c\n"));
		assertTrue(sdkLog().endsWith("userCenter r1 Hero s1 \n"));
		final boolean[] noExiter = {false};
		// exit runs the game's own exit runnable.
		sdk.exit(activity, () -> noExiter[0] = true, "");
		assertTrue(noExiter[0]);
	}

	@Test
	public void xgMethodsRunWithGoodAndMalformedJson() throws Exception {
		start(activity);
		sdk.onEnterGame(role("Hero"));
		String role = "{\"roleId\":\"r2\",\"roleName\":\"Mage\",\"cpServerId\":\"s2\",\"customData\":\"c\"}";
		String event = "{\"eventName\":\"buy\",\"eventValue\":{\"level\":5}}";
		// On "{bad" the two tracking methods return "false" and make no new GameSDK call, since
		// the last line still matches the good call. The rest return "success" using defaults: an
		// empty URL, the stored role r1/Hero/s1, or area 2.
		String[][] cases = {
				// method, good JSON, what GameSDK gets, result and GameSDK's last call for "{bad"
				{"addTrackEvent", event, "appsflyerTrackEvent buy {level=5}", "false", "appsflyerTrackEvent buy {level=5}"},
				{"firebaseTrackEvent", event, "firebaseTrackEvent buy {level=5}", "false", "firebaseTrackEvent buy {level=5}"},
				{"showNotice", "{\"webURL\":\"http://n\"}", "showNotice http://n", "success", "showNotice "},
				{"openCustomerServiceCenter", role, "customerService r2 Mage s2 c", "success", "customerService r1 Hero s1 "},
				{"OpenQuestionnaire", role, "questionnaire r2 s2", "success", "questionnaire r1 s1"},
				{"showAgreementWithPrivacy", "{\"cpServerArea\":1}", "showPrivacyPolicy 1", "success", "showPrivacyPolicy 2"},
				{"showAgreementWithLicence", "{\"cpServerArea\":1}", "showUserAgreement 1", "success", "showUserAgreement 2"}};
		for (String[] c : cases) {
			assertTrue(c[0], sdk.isMethodSupport(c[0]));
			assertEquals(c[0], "success", sdk.callXGMethod(c[0], null, null, c[1]));
			assertTrue(c[0], sdkLog().endsWith(c[2] + "\n"));
			assertEquals(c[0], c[3], sdk.callXGMethod(c[0], null, null, "{bad"));
			assertTrue(c[0], sdkLog().endsWith(c[4] + "\n"));
		}
		final String[] udid = new String[1];
		// The answer comes through the callback as code 200, the request id 7 passed in, and
		// GameSDK's UDID.
		assertEquals("success", sdk.callXGMethod("getUDID", 7, (code, id, data) -> udid[0] = code + " " + id + " " + data, ""));
		assertEquals("200 7 " + GameSDK.getInstance().getUDID(), udid[0]);
		// gameExit ends the process (appDestroy, then System.exit): supported, not run here
		assertTrue(sdk.isMethodSupport("gameExit"));
		// Method names are case-sensitive ("OpenQuestionnaire" is supported), and an unsupported
		// name returns null.
		assertFalse(sdk.isMethodSupport("openQuestionnaire"));
		assertNull(sdk.callXGMethod("openQuestionnaire", null, null, role));
	}

	@Test
	public void lifecycleReachesGameSdkAndDeviceCallsAnswer() throws Exception {
		start(activity);
		sdk.onPause(activity);
		sdk.onResume(activity);
		sdk.onDestroy(activity);
		String log = sdkLog();
		int offline = log.indexOf("appOffline");
		// pause maps to appOffline, resume to appOnline and destroy to appDestroy, in that order.
		assertTrue(offline >= 0 && offline < log.indexOf("appOnline") && log.indexOf("appOnline") < log.indexOf("appDestroy"));
		assertTrue(sdk.hasPackedChannel());
		assertEquals("bilien", sdk.getChannelId());
		assertFalse(sdk.getDeviceId().isEmpty());
		// The device id is stored under "xgDeviceId", so it stays the same across calls.
		assertEquals(XGSharePreferenceUtils.getInstance(activity).getStringValue("xgDeviceId"), sdk.getDeviceId());
		String[] permissions = {Manifest.permission.CAMERA};
		// No activity is passed; the request lands on the activity given to onCreate in start.
		sdk.requestPermissions(permissions);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(IXGSDK.REQUEST_PERMISSION_CODE, request.requestCode);
		assertArrayEquals(permissions, request.requestedPermissions);
	}
}
