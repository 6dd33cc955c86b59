/*
 * Account events from the channel; SYVERIO wraps it to track login state first.
 */
package com.syverio.client.api.callback;

public interface UserCallBack {

    void onInitSuccess(int code, String msg, String data);

    void onLoginSuccess(int code, String authInfo);

    void onLoginFail(int code, String msg, String channelCode);

    void onLogoutFinish(int code, String msg);
}
