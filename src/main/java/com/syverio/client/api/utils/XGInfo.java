/*
 * Static SDK configuration: setConfigProperties merges JSON keys into a map that fixed-key getters
 * read, returning "" for unset keys. It also keeps a per-install device id in the SDK preferences.
 * All state is static and shared by the whole process, so config set once is seen by every caller.
 */
package com.syverio.client.api.utils;

import android.content.Context;

import com.syverio.client.api.SYVERIO;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's config: the keys of the JSON the game hands to setConfigProperties.
 */
public class XGInfo {
	/**
	 * Keys are case-sensitive; getters such as getXGAppId read fixed keys like XgAppId.
	 */
	private static final Map<String, String> config = new HashMap<String, String>();
	private static String pingServer;
	private static String xgDeviceId;

	/**
	 * Takes each key of the JSON as a config value, replacing an earlier value of that key.
	 */
	public static void setConfigProperties(String jsonString) {
		try {
			JSONObject object = new JSONObject(jsonString);
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Numbers and booleans are stored as their text, for example 5 as "5".
				config.put(key, object.getString(key));
			}
		} catch (JSONException e) {
			// Invalid JSON is only logged, and the earlier config stays as it was.
			XGLog.e("setConfigProperties: not JSON", e);
		}
	}

	public static void setPingServer(String url) {
		pingServer = url;
	}

	/**
	 * The config value of the key, "" when it is not set.
	 */
	public static String getValue(String key) {
		String value = config.get(key);
		return value == null ? "" : value;
	}

	public static String getXGAppId() {
		return getValue("XgAppId");
	}

	public static String getXGAppKey() {
		return getValue("XgAppKey");
	}

	public static String getXgProductId() {
		return getValue("XgProductId");
	}

	public static String getXGPlanId() {
		return getValue("XgPlanId");
	}

	public static String getXGAuthUrl() {
		return getValue("XgAuthUrl");
	}

	public static String getXGRechargeUrl() {
		return getValue("XgRechargeUrl");
	}

	public static String getXgActivityUrl() {
		return getValue("XgActivityUrl");
	}

	public static String getXGPrivacyUrl() {
		return getValue("XgPrivacyUrl");
	}

	/**
	 * The packed channel's id.
	 */
	public static String getChannelId() {
		// Creates the SYVERIO singleton if needed, which loads the channel.
		return SYVERIO.getInstance().getChannelId();
	}

	/**
	 * Loads this install's id from the SDK's preferences, making and saving one the first time.
	 */
	public static void loadXGDeviceId(Context context) {
		XGSharePreferenceUtils sp = XGSharePreferenceUtils.getInstance(context);
		xgDeviceId = sp.getStringValue("xgDeviceId");
		// An empty stored string counts as missing, so the first run saves a random UUID and later
		// runs read it back.
		if (StringUtil.isEmpty(xgDeviceId)) {
			xgDeviceId = UUID.randomUUID().toString();
			sp.setStringValue("xgDeviceId", xgDeviceId);
		}
	}

	public static String getXGDeviceId() {
		// Before loadXGDeviceId has run, a random UUID is kept in memory only.
		if (xgDeviceId == null) {
			xgDeviceId = UUID.randomUUID().toString();
		}
		return xgDeviceId;
	}
}
