/*
 * STAND-IN for the game's server (XgAuthUrl, XgRechargeUrl and XgActivityUrl all point at it):
 * not the real service, just a small HTTP server on 127.0.0.1 for the tests and the example.
 */
package com.syverio.client.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every answer is JSON {"code":..,"msg":..,"data":..}, code 0 meaning success.
 * <ul>
 * <li>/getGameConfig: the config data, agreementUpdateTime and qqGroup.key (set by a test);</li>
 * <li>/order/create: a new trade number each time;</li>
 * <li>/push/gift/exchange: accepts each of its gift codes once; a used code answers
 * CODE_GIFT_USED, an unknown one CODE_GIFT_UNKNOWN.</li>
 * </ul>
 */
public class GameServerStub {
	public static final int CODE_SUCCESS = 0;
	public static final int CODE_BAD_REQUEST = 400;
	public static final int CODE_GIFT_USED = 1001;
	public static final int CODE_GIFT_UNKNOWN = 1002;

	private HttpServer server;
	private final AtomicLong orderCount = new AtomicLong();
	private final Set<String> giftCodes = new HashSet<String>();
	private final Set<String> usedGiftCodes = new HashSet<String>();
	private volatile String agreementUpdateTime = "0";
	private volatile String qqGroupKey = "";

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/getGameConfig", new Handler() {
			@Override
			JSONObject answer(JSONObject request) throws JSONException {
				JSONObject data = new JSONObject();
				data.put("agreementUpdateTime", agreementUpdateTime);
				data.put("qqGroup", new JSONObject().put("key", qqGroupKey));
				return response(CODE_SUCCESS, "success", data);
			}
		});
		server.createContext("/order/create", new Handler() {
			@Override
			JSONObject answer(JSONObject request) throws JSONException {
				String tradeNo = "XG" + System.currentTimeMillis() + "_" + orderCount.incrementAndGet();
				return response(CODE_SUCCESS, "success", new JSONObject().put("tradeNo", tradeNo));
			}
		});
		server.createContext("/push/gift/exchange", new Handler() {
			@Override
			JSONObject answer(JSONObject request) throws JSONException {
				String giftCode = request.optString("giftCode");
				synchronized (giftCodes) {
					if (usedGiftCodes.contains(giftCode)) {
						return response(CODE_GIFT_USED, "gift code already used", null);
					}
					if (!giftCodes.contains(giftCode)) {
						return response(CODE_GIFT_UNKNOWN, "gift code not found", null);
					}
					usedGiftCodes.add(giftCode);
				}
				return response(CODE_SUCCESS, "success", new JSONObject().put("giftCode", giftCode)
						.put("roleId", request.optString("roleId")));
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Where the server listens, e.g. "http://127.0.0.1:40123"; the callers append the paths.
	 */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void setAgreementUpdateTime(long time) {
		agreementUpdateTime = String.valueOf(time);
	}

	public void setQqGroupKey(String key) {
		qqGroupKey = key;
	}

	public void addGiftCode(String giftCode) {
		synchronized (giftCodes) {
			giftCodes.add(giftCode);
		}
	}

	private static JSONObject response(int code, String msg, JSONObject data) throws JSONException {
		JSONObject object = new JSONObject();
		object.put("code", code);
		object.put("msg", msg);
		if (data != null) {
			object.put("data", data);
		}
		return object;
	}

	/**
	 * Reads the posted JSON body, answers it with status 200; a body that is not JSON answers
	 * CODE_BAD_REQUEST.
	 */
	private abstract static class Handler implements HttpHandler {
		abstract JSONObject answer(JSONObject request) throws JSONException;

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				body.write(buf, 0, n);
			}
			String text;
			try {
				text = answer(new JSONObject(body.toString("UTF-8"))).toString();
			} catch (JSONException e) {
				text = "{\"code\":" + CODE_BAD_REQUEST + ",\"msg\":\"bad request\"}";
			}
			byte[] bytes = text.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}
}
