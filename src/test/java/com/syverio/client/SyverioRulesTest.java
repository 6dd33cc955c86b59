/*
 * Checks the helpers the channel SDK relies on. Config JSON merges into a shared key store, where
 * a missing key reads as "". Request params are signed from their sorted pairs plus the app key.
 * ResponseInfoBuilder trusts the JSON body only on HTTP 200. HttpUtils reports HTTP and connection
 * errors through its callback rather than by throwing.
 */
package com.syverio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syverio.client.api.utils.HttpUtils;
import com.syverio.client.api.utils.IHttpExecuteCallback;
import com.syverio.client.api.utils.ResponseInfo;
import com.syverio.client.api.utils.XGHelpUtils;
import com.syverio.client.api.utils.XGInfo;
import com.syverio.client.stub.GameServerStub;
import com.syverio.client.webapi.util.ResponseInfoBuilder;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the channel SDK rests on: config reading, signing, response handling, HTTP errors. */
@RunWith(RobolectricTestRunner.class)
public class SyverioRulesTest {

	@Test
	public void configKeysAreReadAndMissingOnesAreEmpty() {
		XGInfo.setConfigProperties("{\"XgAppId\":\"id1\",\"XgAppKey\":\"key1\",\"app_id\":\"42\"}");
		// The second call merges: XgAppId from the first call survives, and only XgAppKey is
		// replaced.
		XGInfo.setConfigProperties("{\"XgAppKey\":\"key2\"}");
		assertEquals("id1", XGInfo.getXGAppId());
		assertEquals("key2", XGInfo.getXGAppKey());
		assertEquals("42", XGInfo.getValue("app_id"));
		// A missing key reads as "", not null.
		assertEquals("", XGInfo.getValue("no_such_key"));
	}

	@Test
	public void signIsMd5OfSortedPairsFollowedByAppKey() {
		XGInfo.setConfigProperties("{\"XgAppKey\":\"KEY123\"}");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		XGHelpUtils.addParam(params, "b", "2");
		XGHelpUtils.addParam(params, "c", "");
		XGHelpUtils.addParam(params, "a", "1");
		// md5("a=1&b=2&c=KEY123")
		assertEquals("bddb1b384b9cdfb1084543836a13b2ae", XGHelpUtils.getSign(params));
		// Signing leaves the list in insertion order, so "b" is still first.
		assertEquals("b", params.get(0).getName());
	}

	@Test
	public void responsesTakeTheBodyOn200AndTheStatusOtherwise() {
		ResponseInfo info = new ResponseInfo();
		ResponseInfoBuilder.handleHttpResponse(info, 200, "{\"code\":1001,\"msg\":\"used\",\"data\":{\"x\":1}}");
		assertEquals(1001, info.getCode());
		assertEquals("used", info.getMessage());
		assertEquals("{\"x\":1}", info.getData());

		info = new ResponseInfo();
		// For any status other than 200, the code is the status and the message is the raw body.
		ResponseInfoBuilder.handleHttpResponse(info, 502, "Bad Gateway");
		assertEquals(502, info.getCode());
		assertEquals("Bad Gateway", info.getMessage());

		info = new ResponseInfo();
		// A 200 with a body that is not JSON keeps the status as the code and the raw body as the
		// message.
		ResponseInfoBuilder.handleHttpResponse(info, 200, "<html>");
		assertEquals(200, info.getCode());
		assertEquals("<html>", info.getMessage());
	}

	/**
	 * Shared by post calls; each call waits for its own answer before the next begins.
	 */
	private final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<Object[]>();

	private Object[] post(String url) throws InterruptedException {
		HttpUtils.executeHttpPost(url, "{}", true, new IHttpExecuteCallback() {
			@Override
			public void callback(int code, String data) {
				answers.add(new Object[] {code, data});
			}
		});
		return answers.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void httpErrorsReachTheCallback() throws Exception {
		GameServerStub server = new GameServerStub();
		server.start();
		try {
			Object[] notFound = post(server.getBaseUrl() + "/no/such/path");
			// The HTTP status is passed through as the code, and the body mentions 404.
			assertEquals(404, notFound[0]);
			assertTrue(((String) notFound[1]).contains("404"));
		} finally {
			server.stop();
		}

		// Binding port 0 picks a free port; closing it leaves nothing listening there.
		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		Object[] refused = post("http://127.0.0.1:" + closedPort + "/getGameConfig");
		// A refused connection gives code -1 and the exception text, which contains "Connect".
		assertEquals(-1, refused[0]);
		assertTrue(((String) refused[1]).contains("Connect"));
	}
}
