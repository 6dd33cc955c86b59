/*
 * Stand-in for the channel's sign-in, billing and share SDK (not available here). It keeps the
 * callback from init and answers through it: login signs in a local guest, logout, account
 * switch, terms and shares answer at once, and pay answers unpaid (onPayFailure) unless a test
 * calls setPaid(true). The other members only log their arguments.
 */
package com.gs.android;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.gs.android.base.interfaces.GSCallback;

import java.util.Map;
import java.util.UUID;

public class GameSDK {
    private static final String TAG = "GameSDK";
    private static final int SHARE_FACEBOOK = 1;
    private static final int SHARE_TWITTER = 2;
    /** No billing here: the payment is not made. */
    private static final int PAY_NOT_PAID = -1;

    private static final GameSDK instance = new GameSDK();
    private static boolean paid = false;

    private final String udid = UUID.randomUUID().toString();
    private GSCallback callback;

    public static GameSDK getInstance() {
        return instance;
    }

    /** For tests only: makes pay answer paid (true) or unpaid (false, the default). */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public void init(Activity activity, String merchantId, String appId, String serverId, String appKey, GSCallback callback) {
        Log.i(TAG, "init merchantId=" + merchantId + " appId=" + appId + " serverId=" + serverId);
        this.callback = callback;
    }

    public void showGameTerms() {
        callback.onGameTermsSuccess(false);
    }

    public void setNightPushEnabled(boolean enabled) {
        Log.i(TAG, "setNightPushEnabled " + enabled);
    }

    public void login() {
        Bundle bundle = new Bundle();
        bundle.putString("uid", "guest_" + udid);
        bundle.putString("username", "guest");
        bundle.putString("access_token", UUID.randomUUID().toString());
        callback.onLoginSuccess(bundle);
    }

    public void logout() {
        callback.onLogout();
    }

    public void switchAccount() {
        callback.onSwitchAccount();
    }

    public void pay(String serverId, String zoneId, String outTradeNo, String productId, String notifyUrl, String extension) {
        Log.i(TAG, "pay serverId=" + serverId + " outTradeNo=" + outTradeNo + " productId=" + productId + " notifyUrl=" + notifyUrl);
        if (paid) {
            callback.onPaySuccess(outTradeNo, "bs" + UUID.randomUUID().toString().replace("-", ""));
        } else {
            callback.onPayFailure(PAY_NOT_PAID, "not paid: no billing in this stand-in");
        }
    }

    public void facebookShare(Activity activity, Uri picture) {
        callback.onShareSuccess(SHARE_FACEBOOK, String.valueOf(picture));
    }

    public void facebookShare(Activity activity, String text) {
        callback.onShareSuccess(SHARE_FACEBOOK, text);
    }

    public void twitterShare(Activity activity, String text, Uri picture) {
        callback.onShareSuccess(SHARE_TWITTER, text + " " + picture);
    }

    public void twitterShare(Activity activity, String text) {
        callback.onShareSuccess(SHARE_TWITTER, text);
    }

    public String getUDID() {
        return udid;
    }

    public void createRole(String roleName, String roleId, String serverId, String serverName) {
        Log.i(TAG, "createRole " + roleName + " " + roleId + " " + serverId + " " + serverName);
    }

    public void notifyZone(String zoneName, String roleId, String roleName, String serverId, String serverName) {
        Log.i(TAG, "notifyZone " + zoneName + " " + roleId + " " + roleName + " " + serverId + " " + serverName);
    }

    public void userCenter(String roleId, String roleName, String serverId, String customData) {
        Log.i(TAG, "userCenter " + roleId + " " + roleName + " " + serverId + " " + customData);
    }

    public void customerService(Activity activity, String roleId, String roleName, String serverId, String customData) {
        Log.i(TAG, "customerService " + roleId + " " + roleName + " " + serverId + " " + customData);
    }

    public void questionnaire(String roleId, String serverId) {
        Log.i(TAG, "questionnaire " + roleId + " " + serverId);
    }

    public void showPrivacyPolicy(int area) {
        Log.i(TAG, "showPrivacyPolicy " + area);
    }

    public void showUserAgreement(int area) {
        Log.i(TAG, "showUserAgreement " + area);
    }

    public void showNotice(String url) {
        Log.i(TAG, "showNotice " + url);
    }

    public void appsflyerTrackEvent(Activity activity, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "appsflyerTrackEvent " + eventName + " " + eventValues);
    }

    public void firebaseTrackEvent(Activity activity, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "firebaseTrackEvent " + eventName + " " + eventValues);
    }

    public void appOnline(Activity activity) {
        Log.i(TAG, "appOnline " + activity);
    }

    public void appOffline(Activity activity) {
        Log.i(TAG, "appOffline " + activity);
    }

    public void appDestroy(Activity activity) {
        Log.i(TAG, "appDestroy " + activity);
    }
}
