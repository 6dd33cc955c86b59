/*
 * Stand-in for the channel's sign-in, billing and share SDK (not available here): the callback
 * that GameSDK.init keeps and answers through. Only the members the project overrides.
 */
package com.gs.android.base.interfaces;

import android.os.Bundle;

import java.util.List;

public interface GSCallback {

    void onSwitchAccount();

    void onReceiveExchangeProductFailure(int code, String message);

    void onReceiveExchangeProductSuccess(String sku, String title, String description);

    void onQueryHistoryOrdersFailure(int code, String message);

    void onQueryHistoryOrdersSuccess(String orderId, String orderReceipt);

    void onQueryExchangeProductsSuccess(List<String> skuList);

    void onQueryExchangeProductsFailure(int code, String message);

    void onPaySuccess(String outTradeNo, String bsTradeNo);

    void onPayFailure(int code, String message);

    void onShareSuccess(int type, String data);

    void onShareFailure(int type, int resultCode, String data);

    void onLogout();

    void onLoginSuccess(Bundle bundle);

    void onLoginFailure(int code, String message);

    void onGetUserInfoSuccess(Bundle bundle);

    void onGetUserInfoFailure(int code, String message);

    void onUserUpgrade(Bundle bundle);

    void onGameTermsSuccess(boolean nightPush);

    void onGameTermsRefuse(int code, String message);

    void onGameTermsIgnore();

    void onAccountInvalid();
}
