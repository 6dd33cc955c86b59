/*
 * Builds the signed JSON body for a POST request. sendPostBodyMessage adds the app id, channel id,
 * plan id and a timestamp to the caller's list, signs the list with XGHelpUtils, then copies every
 * pair plus the signature into a JSON object and returns its text. The two-argument overload
 * passes a null channel id, so the configured one is used.
 */
package com.syverio.client.core.utils;

import android.content.Context;
import android.text.TextUtils;

import com.syverio.client.api.utils.XGHelpUtils;
import com.syverio.client.api.utils.XGInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class HttpHelpUtils {

	public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat(
			"yyyyMMddHHmmss", Locale.US);

	public static String sendPostBodyMessage(final Context context,
			final List<NameValuePair> nvps) {
		return sendPostBodyMessage(context, nvps, null);
	}

	public static String sendPostBodyMessage(final Context context,
			final List<NameValuePair> nvps, final String channelId) {
		// Without a context, nothing is added to the list and null is returned.
		if (context == null) {
			return null;
		}
		// 添加公用字段
		XGHelpUtils.addParam(nvps, "xgAppId", XGInfo.getXGAppId());
		// An empty or null channelId falls back to the configured channel id.
		XGHelpUtils.addParam(
				nvps,
				"channelId",
				TextUtils.isEmpty(channelId) ? XGInfo.getChannelId() : channelId);

		XGHelpUtils.addParam(nvps,"planId",XGInfo.getXGPlanId());

		// Fourteen digits, year down to seconds; Locale.US keeps the digits ASCII.
		// SimpleDateFormat is not thread-safe, so the shared one is used by one thread at a time.
		synchronized (SIMPLE_DATE_FORMAT) {
			XGHelpUtils.addParam(nvps, "ts",
					SIMPLE_DATE_FORMAT.format(new Date()));
		}
		String sign = null;
		JSONObject jsonObj = null;
		try {
			// getSign gets the list before "sign" is put into the JSON, so the signature is never
			// one of the pairs it is given.
			sign = XGHelpUtils.getSign(nvps);
			jsonObj = new JSONObject();
			for (NameValuePair nvp : nvps) {
				// JSONObject.put replaces a value stored under the same name, so a repeated name
				// keeps the last value in the list.
				jsonObj.put(nvp.getName(), nvp.getValue());
			}
			jsonObj.put("sign", sign);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObj.toString();
	}
}
