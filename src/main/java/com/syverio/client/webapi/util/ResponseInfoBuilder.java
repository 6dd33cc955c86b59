/*
 * Turns an HTTP status and body into the fields of a ResponseInfo.
 */
package com.syverio.client.webapi.util;

import com.syverio.client.api.utils.ResponseInfo;
import com.syverio.client.api.utils.XGLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseInfoBuilder {

	/**
	 * Fills info from an HTTP answer: for status 200 the body's code, msg and data; otherwise (or
	 * when a 200 body is not that JSON) the status and the body as the message.
	 */
	public static void handleHttpResponse(ResponseInfo info, int status, String body) {
		// Defaults come first, so any non-200 status, or a 200 body lacking an integer code, keeps
		// the status and raw body.
		info.setCode(status);
		info.setMessage(body);
		if (status == 200) {
			try {
				JSONObject jo = new JSONObject(body);
				info.setCode(jo.getInt("code"));
				// optString yields "" for a missing msg or data, never null.
				info.setMessage(jo.optString("msg"));
				info.setData(jo.optString("data"));
			} catch (JSONException e) {
				XGLog.e("handleHttpResponse: bad body " + body, e);
			}
		}
	}
}
