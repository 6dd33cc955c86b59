/*
 * Shows the calls a game makes into the channel SDK, and their order. Configuration and the user
 * callback are set before onCreate, then comes login, then pay with a PayInfo and a pay callback.
 * Each callback appends a token to seen. The test polls the main looper until a pay result
 * arrives, so the final string records which callbacks ran and in what order.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.syverio.client.api.SYVERIO;
import com.syverio.client.api.callback.PayCallBack;
import com.syverio.client.api.callback.UserCallBack;
import com.syverio.client.api.entity.PayInfo;
import com.syverio.client.api.entity.PayResult;
import com.syverio.client.stub.GameServerStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's side of the channel SDK: what its Activity writes, run under Robolectric against the
 * game-server stand-in on 127.0.0.1 (the channel's GameSDK is a stand-in too, so pay answers unpaid).
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelExample {
	private final StringBuilder seen = new StringBuilder();

	@Test
	public void gameStartsSignsInAndPays() throws Exception {
		GameServerStub server = new GameServerStub();
		// The server must be started before its base URL is read into the config.
		server.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// In the game's Activity.onCreate:
		SYVERIO sdk = SYVERIO.getInstance();
		String url = server.getBaseUrl();
		// Every service URL points at the one local server. The configuration is passed as a JSON
		// string, not as an object.
		sdk.setConfigProperties(new JSONObject().put("XgAppId", "1001").put("XgAppKey", "key")
				.put("XgAuthUrl", url).put("XgRechargeUrl", url).put("XgActivityUrl", url)
				.put("merchant_id", "m1").put("app_id", "a1").put("server_name", "zone1").toString());
		// Set before onCreate and login so that their results reach this callback.
		sdk.setUserCallBack(new UserCallBack() {
			public void onInitSuccess(int code, String msg, String data) { seen.append("init;"); }
			public void onLoginSuccess(int code, String authInfo) { seen.append("login;"); }
			public void onLoginFail(int code, String msg, String channelCode) { seen.append("loginFail;"); }
			public void onLogoutFinish(int code, String msg) { seen.append("logout;"); }
		});
		sdk.onCreate(activity);
		sdk.login(activity, "");

		PayInfo payInfo = new PayInfo();
		payInfo.setGameTradeNo("game-1");
		payInfo.setRoleId("r1");
		payInfo.setRoleName("Hero");
		payInfo.setServerId("s1");
		payInfo.setProductId("gems_100");
		sdk.pay(activity, payInfo, new PayCallBack() {
			public void onPaySuccess(PayInfo info, PayResult result) { seen.append("paid;"); }
			public void onPayFail(PayInfo info, PayResult result) { seen.append("payFail;"); }
			public void onPayCancel(PayInfo info, PayResult result) { seen.append("payCancel;"); }
		});
		// Polls up to 500 times at about 10 ms, idling the looper each round. It stops once a
		// payFail or payCancel token appears, or after about five seconds.
		for (int i = 0; i < 500 && !seen.toString().contains("pay"); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Stopped before the assert, so a failing check still leaves no server running.
		server.stop();
		System.out.println("channel example: " + seen);
		// Init, then login, then a failed pay; any other callback, or another order, fails the
		// test.
		assertEquals("init;login;payFail;", seen.toString());
	}
}
