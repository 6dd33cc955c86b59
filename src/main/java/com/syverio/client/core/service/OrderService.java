/*
 * Creates a server-side order before the channel pays: createOrder puts the PayInfo fields and the
 * app id into parameters, posts them as JSON to the recharge URL, then parses the reply on the UI
 * thread. A trade number continues the flow through OrderCallBack; every other outcome ends at
 * PayCallBack.onPayFail, so exactly one of the two runs per request.
 */
package com.syverio.client.core.service;

import android.app.Activity;

import com.syverio.client.api.callback.PayCallBack;
import com.syverio.client.api.entity.PayInfo;
import com.syverio.client.api.entity.PayResult;
import com.syverio.client.api.utils.HttpUtils;
import com.syverio.client.api.utils.IHttpExecuteCallback;
import com.syverio.client.api.utils.ResponseInfo;
import com.syverio.client.api.utils.XGHelpUtils;
import com.syverio.client.api.utils.XGInfo;
import com.syverio.client.api.utils.XGLog;
import com.syverio.client.core.entity.CreateOrderResponse;
import com.syverio.client.core.utils.HttpHelpUtils;
import com.syverio.client.webapi.util.ResponseInfoBuilder;

import java.util.LinkedList;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderService {
	private static final String CREATE_ORDER_URL = "/order/create";

	/**
	 * Success code inside the parsed body; an HTTP 200 alone is not enough.
	 */
	private static final int CREATE_ORDER_SUCCESS = 0;

	/**
	 * Asks the game's server for an order (a signed body to the recharge URL plus /order/create).
	 * On the UI thread, a new trade number goes to orderCallBack; anything else reaches the
	 * game's onPayFail with the server's (or the HTTP) code and message.
	 */
	public static void createOrder(final Activity activity, String appId, final PayInfo payInfo,
			final OrderCallBack orderCallBack, final PayCallBack payCallBack) {
		LinkedList<NameValuePair> params = new LinkedList<NameValuePair>();
		XGHelpUtils.addParam(params, "appId", appId);
		XGHelpUtils.addParam(params, "gameTradeNo", payInfo.getGameTradeNo());
		XGHelpUtils.addParam(params, "roleId", payInfo.getRoleId());
		XGHelpUtils.addParam(params, "roleName", payInfo.getRoleName());
		XGHelpUtils.addParam(params, "serverId", payInfo.getServerId());
		XGHelpUtils.addParam(params, "productId", payInfo.getProductId());
		String requestBody = HttpHelpUtils.sendPostBodyMessage(activity, params);
		XGLog.i("createOrder requestBody : " + requestBody);
		HttpUtils.executeHttpPost(XGInfo.getXGRechargeUrl() + CREATE_ORDER_URL, requestBody, true, new IHttpExecuteCallback() {
			@Override
			public void callback(final int code, final String responseData) {
				// HttpUtils calls back on its worker thread; hopping here makes both of the game's
				// callbacks run on the UI thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ResponseInfo info = new ResponseInfo();
						// Example: HTTP 500 leaves code 500 with the raw body as message; HTTP 200
						// with body code 0 yields the body's data text.
						ResponseInfoBuilder.handleHttpResponse(info, code, responseData);
						String tradeNo = null;
						if (info.getCode() == CREATE_ORDER_SUCCESS) {
							try {
								// data arrives as text, so it is parsed again; a missing tradeNo
								// key or non-JSON data leaves tradeNo null and falls through to
								// onPayFail.
								tradeNo = new JSONObject(info.getData()).getString("tradeNo");
							} catch (JSONException e) {
								XGLog.e("createOrder: no trade number in " + responseData, e);
							}
						}
						if (tradeNo != null) {
							CreateOrderResponse response = new CreateOrderResponse();
							response.setTradeNo(tradeNo);
							orderCallBack.onOrderCreated(payInfo, response);
							return;
						}
						XGLog.w("createOrder failed, code = " + info.getCode() + " msg = " + info.getMessage());
						// The server and channel trade fields are empty because no order exists.
						payCallBack.onPayFail(payInfo, new PayResult(info.getCode(), info.getMessage(),
								payInfo.getGameTradeNo(), "", "", ""));
					}
				});
			}
		});
	}
}
