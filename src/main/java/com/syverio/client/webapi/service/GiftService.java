/*
 * Builds a gift-code exchange request as an org.json object from the app and channel IDs held by
 * XGInfo and the given gift code and role, zone and server IDs. It posts the request
 * asynchronously and reports the outcome to the ActivityCallBack through a ResponseInfo filled by
 * ResponseInfoBuilder.
 */
package com.syverio.client.webapi.service;

import com.syverio.client.api.callback.ActivityCallBack;
import com.syverio.client.api.utils.HttpUtils;
import com.syverio.client.api.utils.IHttpExecuteCallback;
import com.syverio.client.api.utils.ResponseInfo;
import com.syverio.client.api.utils.XGInfo;
import com.syverio.client.api.utils.XGLog;
import com.syverio.client.webapi.util.ResponseInfoBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftService {

	public void exchangeGiftCode(String appId, String roleId, String zoneId, String serverId,
			String giftCode, final ActivityCallBack activityCallBack) {

		JSONObject object = new JSONObject();
		// org.json's put declares a checked JSONException; if one is thrown it is only logged, and
		// whatever fields were added before it are still sent.
		try {

			object.put("appId", XGInfo.getXGAppId());
			object.put("channelId", XGInfo.getChannelId());
			object.put("giftCode", giftCode);
			object.put("roleId", roleId);
			object.put("zoneId", zoneId);
			object.put("serverId", serverId);
		} catch (JSONException e) {
			XGLog.e("Exception when convert to json object", e);
		}

		final ResponseInfo responseInfo = new ResponseInfo();

		XGLog.i(object.toString());
		HttpUtils.executeHttpPost(
				XGInfo.getXgActivityUrl() + "/push/gift/exchange",
				object.toString(), true, new IHttpExecuteCallback() {
			@Override
			public void callback(int resultCode, String respInfo) {
				// The response is built into responseInfo before onExchangeGiftCodeFinish is
				// called with it.
				ResponseInfoBuilder.handleHttpResponse(responseInfo, resultCode, respInfo);
				activityCallBack.onExchangeGiftCodeFinish(responseInfo);
			}
		});
	}
}
