/*
 * Fetches the game config by posting the product id to the auth server's /getGameConfig endpoint.
 * On HTTP 200 with a body code of "0", work moves to the UI thread. There it first checks whether
 * the server's agreementUpdateTime is newer than the stored agreement time, and if so re-shows the
 * privacy dialog. It then stores the raw data JSON under "syverio_config_key", where XGCoreEntry
 * later reads it. Non-200 replies and parse errors are only logged.
 */
package com.syverio.client.core.service;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.syverio.client.api.IXGSDK;
import com.syverio.client.api.SYVERIO;
import com.syverio.client.api.utils.HttpUtils;
import com.syverio.client.api.utils.IHttpExecuteCallback;
import com.syverio.client.api.utils.StringUtil;
import com.syverio.client.api.utils.XGHelpUtils;
import com.syverio.client.api.utils.XGInfo;
import com.syverio.client.api.utils.XGLog;
import com.syverio.client.api.utils.XGSharePreferenceUtils;
import com.syverio.client.core.utils.HttpHelpUtils;

import java.util.LinkedList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class InitService {
    private static final String GET_XG_CONFIG_URL = "/getGameConfig";

    private static final String GET_CONFIG_SUCCESS = "0";

    public static void initSyveRioConfig(final Activity activity) {
        XGLog.i("initSyveRioConfig start");
        LinkedList<NameValuePair> params = new LinkedList<NameValuePair>();
        XGHelpUtils.addParam(params, "productId", XGInfo.getXgProductId());

        String requestBody = HttpHelpUtils.sendPostBodyMessage(activity, params);
        XGLog.i( "requestBody : " + requestBody);
        HttpUtils.executeHttpPost(XGInfo.getXGAuthUrl() + GET_XG_CONFIG_URL, requestBody, true, new IHttpExecuteCallback() {
            @Override
            public void callback(int code, final String responseData) {
                if (code == 200) {
                    // Parsing and the possible dialog are run through runOnUiThread, so the dialog
                    // is shown from the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject jo = null;
                            XGLog.i("getGameConfig responseData = " + responseData);
                            try {
                                jo = new JSONObject(responseData);
                                // A missing "code" or "data" throws into the catch below. A
                                // missing agreementUpdateTime throws too, and since it is read
                                // before saveSdkConfig, the config is then not saved.
                                String code = jo.getString("code");
                                JSONObject data = jo.getJSONObject("data");
                                if (GET_CONFIG_SUCCESS.equals(code)) {
                                    //静默检查隐私政策是否有更新
                                    String agreementUpdateTime = data.getString("agreementUpdateTime");
                                    // Long.valueOf throws NumberFormatException on a non-numeric
                                    // time. That is caught by the Throwable handler, and saving is
                                    // skipped in that case as well.
                                    checkAgreementUpdate(activity, agreementUpdateTime);
                                    //保存sdk配置信息
                                    saveSdkConfig(activity, jo.getString("data"));
                                }
                            } catch (Throwable e) {
                                XGLog.w( "parseConfig error " + e);
                            }
                        }
                    });
                } else {
                    XGLog.i( "initSyveRioConfig失败，客户端网络异常或服务端接口异常, code = " + code);
                }

            }
        });
    }

    private static void saveSdkConfig(Context context, String responseData) {
        // Overwrites any earlier config with the data object's JSON text.
        XGSharePreferenceUtils.getInstance(context).setStringValue("syverio_config_key", responseData);
    }

    private static void checkAgreementUpdate(final Activity activity, String agreementUpdateTime) {
        //check配置属性里是否有隐私协议地址
        if (StringUtil.isEmpty(XGInfo.getXGPrivacyUrl())) {
            return;
        }
        //如果隐私协议更新时间 不等于空，且已经弹过隐私协议弹窗， 再判断隐私协议更新时间是否比本地已存储的 用户同意隐私协议的时间晚
        //如果隐私协议最新时间比本地存储的大，则要重新弹窗
        if (!StringUtil.isEmpty(agreementUpdateTime) && XGHelpUtils.isHadBeenAgree(activity)) {
            //判断是否本地存储同意隐私政策时间 比隐私政策最新时间大
            if (isNotAgreeLatestXgPrivacy(activity, Long.valueOf(agreementUpdateTime))) {
                XGLog.i("show update agreement");
                // On agree, the current time is stored. The next check then finds the last
                // agreement later than the update time and stays silent.
                SYVERIO.getInstance().showPrivacyDialog(activity, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //本地存储同意隐私政策时间
                        XGSharePreferenceUtils.getInstance(activity).setLongValue(IXGSDK.AGREE_XG_PRIVACY_TIME, System.currentTimeMillis());
                        XGLog.i("agree new agreement");
                    }
                });
            }
        }
    }


    private static boolean isNotAgreeLatestXgPrivacy(Context context, Long agreementUpdateTime) {
        long lastAgreeAgreementTime = XGSharePreferenceUtils.getInstance(context).getLongValue(IXGSDK.AGREE_XG_PRIVACY_TIME);
        long currentTime = System.currentTimeMillis();
        XGLog.i("isNotAgreeLatestXgPrivacy agreementUpdateTime: " + agreementUpdateTime + " currentTime:" + currentTime + " lastAgreeAgreementTime:" + lastAgreeAgreementTime);
        // Re-prompts only when the update time is already past and later than the last agreement.
        // With an update of 1000 and a current time of 5000, a last agreement of 800 gives true
        // and 1200 gives false. An update time of 6000 gives false until the clock passes it.
        return currentTime > agreementUpdateTime && agreementUpdateTime > lastAgreeAgreementTime;
    }
}
