/*
 * Builds the JSON login payload from the channel's token, uid and user name.
 */
package com.syverio.client.core.service;

import com.syverio.client.api.utils.XGLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthService {

	/**
	 * The login parameter the game gets: the channel's token, uid and user name as JSON text.
	 */
	public static String authInfo(String token, String uid, String userName) {
		JSONObject object = new JSONObject();
		try {
			// A null argument leaves its key out, since JSONObject.put with a null value removes
			// the key.
			object.put("token", token);
			object.put("uid", uid);
			object.put("userName", userName);
		} catch (JSONException e) {
			XGLog.e("authInfo", e);
		}
		return object.toString();
	}
}
