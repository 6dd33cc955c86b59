/*
 * Runs gift-code redemption over real HTTP. setUp starts a GameServerStub and points XgActivityUrl
 * at it. exchange calls GiftService.exchangeGiftCode, whose callback fires on another thread and
 * hands its ResponseInfo back through a blocking queue. The test checks that a registered code
 * succeeds once and returns the code and role, and that reusing it or sending an unknown code
 * yields the server's separate error codes.
 */
package com.syverio.client;

import static org.junit.Assert.assertEquals;

import com.syverio.client.api.callback.ActivityCallBack;
import com.syverio.client.api.utils.ResponseInfo;
import com.syverio.client.api.utils.XGInfo;
import com.syverio.client.stub.GameServerStub;
import com.syverio.client.webapi.service.GiftService;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GiftService.exchangeGiftCode against the game server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GiftServiceTest {
	private final GameServerStub server = new GameServerStub();
	private final BlockingQueue<ResponseInfo> answers = new LinkedBlockingQueue<ResponseInfo>();

	@Before
	public void setUp() throws Exception {
		server.start();
		// The activity URL comes from the running server, so every GiftService request lands on
		// it. XgAppId matches the "app1" passed to exchangeGiftCode.
		XGInfo.setConfigProperties("{\"XgActivityUrl\":\"" + server.getBaseUrl() + "\",\"XgAppId\":\"app1\"}");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private ResponseInfo exchange(String giftCode) throws InterruptedException {
		new GiftService().exchangeGiftCode("app1", "role1", "zone1", "s1", giftCode, new ActivityCallBack() {
			@Override
			public void onExchangeGiftCodeFinish(ResponseInfo responseInfo) {
				answers.add(responseInfo);
			}
		});
		// Each call waits here before the next one starts, so results come back in call order.
		// After 10 seconds poll returns null, and the caller's getCode() then throws instead of
		// hanging.
		return answers.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void goodCodeOnceThenUsedAndUnknownCodesFail() throws Exception {
		server.addGiftCode("GIFT-1");

		ResponseInfo good = exchange("GIFT-1");
		assertEquals(GameServerStub.CODE_SUCCESS, good.getCode());
		assertEquals("GIFT-1", new JSONObject(good.getData()).getString("giftCode"));
		assertEquals("role1", new JSONObject(good.getData()).getString("roleId"));

		// A second use of the same code must fail with a code different from the unregistered-code
		// case on the next line.
		assertEquals(GameServerStub.CODE_GIFT_USED, exchange("GIFT-1").getCode());
		assertEquals(GameServerStub.CODE_GIFT_UNKNOWN, exchange("GIFT-2").getCode());
	}
}
