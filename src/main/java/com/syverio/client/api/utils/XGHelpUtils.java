/*
 * Request helpers: building name/value parameter lists, signing them with the app key, and
 * checking the stored privacy agreement.
 */
package com.syverio.client.api.utils;

import android.content.Context;

import com.syverio.client.api.IXGSDK;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class XGHelpUtils {

	public static void addParam(List<NameValuePair> params, String name, String value) {
		params.add(new BasicNameValuePair(name, value));
	}

	/**
	 * MD5 (lower-case hex) of the pairs sorted by name, written as name=value and joined by '&',
	 * followed by the app key. The caller's list keeps its order.
	 */
	public static String getSign(List<NameValuePair> params) {
		List<NameValuePair> sorted = new ArrayList<NameValuePair>(params);
		// String.compareTo is case-sensitive, so uppercase names sort before lowercase; equal
		// names keep their input order because Collections.sort is stable.
		Collections.sort(sorted, new Comparator<NameValuePair>() {
			@Override
			public int compare(NameValuePair a, NameValuePair b) {
				return a.getName().compareTo(b.getName());
			}
		});
		StringBuilder sb = new StringBuilder();
		for (NameValuePair nvp : sorted) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// Values are appended without encoding, and a null value prints as "null". Example:
			// pairs b=2 then a=1 with key K sign the text a=1&b=2K.
			sb.append(nvp.getName()).append('=').append(nvp.getValue());
		}
		// The key follows the last pair with no separator in between.
		sb.append(XGInfo.getXGAppKey());
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff stops negative bytes from sign-extending, and %02x pads to two
				// digits, so the result is always 32 hex characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			// MD5 and UTF-8 are required on every Java platform, so this is not expected to
			// trigger.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * True once the user has agreed to the privacy policy: a stored agreement time above 0.
	 */
	public static boolean isHadBeenAgree(Context context) {
		return XGSharePreferenceUtils.getInstance(context).getLongValue(IXGSDK.AGREE_XG_PRIVACY_TIME) > 0;
	}
}
