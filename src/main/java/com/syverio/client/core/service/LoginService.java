/*
 * Puts an activation-code step between login and the caller. UserCallBack.onLoginSuccess is
 * delayed until XGActivationCode reports activation, with the original code and authInfo passed
 * through. An activation failure becomes onLoginFail with code 1600. Both outcomes are posted to
 * the activity's UI thread before the callback runs.
 */
package com.syverio.client.core.service;

import android.app.Activity;

import com.syverio.client.api.callback.UserCallBack;
import com.syverio.client.core.activationcode.XGActivationCode;
import com.syverio.client.core.activationcode.XGActivationCodeListener;

public class LoginService {
    public final static int ACTIVATED_FAILED = 1600;
    public final static String MSG_ACTIVATED_FAILED = "Activated failed";

    public static void onLoginSuccess(final Activity activity, final UserCallBack userCallBack, final int code, final String authInfo, final String productId) {
        XGActivationCode.getInstance().requestXGActivationCode(activity, authInfo, productId, new XGActivationCodeListener() {
            @Override
            public void ActivatedSuccess() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        userCallBack.onLoginSuccess(code, authInfo);
                    }
                });
            }

            @Override
            public void ActivatedFail(final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The listener's failure message is passed as the third argument, after
                        // the fixed code and message.
                        userCallBack.onLoginFail(ACTIVATED_FAILED, MSG_ACTIVATED_FAILED, msg);
                    }
                });
            }
        });
    }

    public static void onLoginSuccess(final Activity activity, final UserCallBack userCallBack, final int code, final String authInfo) {
        // Convenience overload that forwards a null productId to the activation request.
        onLoginSuccess(activity, userCallBack, code, authInfo, null);
    }
}
