/*
 * Singleton entry point that opens a group-join deep link built from a key. joinQQGroup takes the
 * key from a JSON params string when one is given. Otherwise it reads the key from the config JSON
 * that InitService stores under "syverio_config_key" in shared preferences. It returns false if no
 * key is found or no app can handle the link.
 */
package com.syverio.client.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.syverio.client.api.utils.ToastUtil;
import com.syverio.client.api.utils.XGLog;
import com.syverio.client.api.utils.XGSharePreferenceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class XGCoreEntry {
    public static final String SYVERIO_CORE_VERSION = "1.0.1";

    private volatile static XGCoreEntry instance;

    /**
     * Double-checked locking: the volatile field ensures that a thread seeing a non-null instance
     * sees a fully constructed object.
     */
    public static XGCoreEntry getInstance() {
        if (instance == null) {
            synchronized (XGCoreEntry.class) {
                if (instance == null) {
                    instance = new XGCoreEntry();
                }
            }
        }
        return instance;
    }

    public boolean joinQQGroup(final Activity context, String params) {
        XGLog.d("XGCoreEntry joinQQGroup customParams : " + params);

        String qqKey;
        // Only null or empty params fall back to the stored config. Non-empty params that lack
        // "key" resolve to "" and fail here instead of using the config key.
        if (TextUtils.isEmpty(params)) {
            qqKey = getQQKeyFromConfig(context);
        } else {
            qqKey = getQQKeyFromParams(params);
        }
        if(TextUtils.isEmpty(qqKey)){
            XGLog.d("qq key is empty");
            return false;
        }

        Intent intent = new Intent();
        // The key is appended as-is to an already percent-encoded URI, so it is not escaped at
        // this point.
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D"+qqKey));
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            ToastUtil.showNormalToast(context, "未安装手机QQ或安装的版本不支持");
            return false;
        }
        return true;
    }

    private String getQQKeyFromParams(String params) {
        XGLog.i("getQQKeyFromParams params : " + params);
        String result = "";
        try {
            // getString throws when params is not JSON or has no "key". The catch then leaves
            // result as "", which joinQQGroup treats as failure.
            result = new JSONObject(params).getString("key");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    private String getQQKeyFromConfig(Activity context) {
        XGLog.i( "getQQKeyFromConfig");
        String result = "";
        String configValue = XGSharePreferenceUtils.getInstance(context).getStringValue("syverio_config_key");
        if(TextUtils.isEmpty(configValue)){
            return result;
        }
        JSONObject jsonObject = null;
        try {
            XGLog.d("getQQKey config = " + configValue);
            jsonObject = new JSONObject(configValue);
            // Expects config shaped like {"qqGroup":{"key":...}}. A missing object or key lands in
            // the catch and returns "".
            result = jsonObject.getJSONObject("qqGroup").getString("key");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

}
