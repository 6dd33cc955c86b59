/*
 * Connects the game's channel interface to GameSDK. onCreate stores the activity, and initSDK
 * registers one GSCallback that turns SDK events (login, logout, pay, share, terms) into calls on
 * mUserCallBack and on the callbacks that pay and share store. pay must run before any pay event,
 * because those handlers read currentPayInfo, currentPayCallback and the order response that pay
 * sets. Role events store roleInfo and call notifyZone, which sends the role once until a login,
 * logout or account switch clears hasNotifyZone. The String methods named in isMethodSupported
 * parse a JSON message and fall back to the stored role or empty values.
 */
package com.syverio.client.impl;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.gs.android.GameSDK;
import com.gs.android.base.interfaces.GSCallback;
import com.syverio.client.api.callback.ExitCallBack;
import com.syverio.client.api.callback.PayCallBack;
import com.syverio.client.api.callback.ShareCallBack;
import com.syverio.client.api.callback.XGGenericCallBack;
import com.syverio.client.api.entity.PayInfo;
import com.syverio.client.api.entity.PayResult;
import com.syverio.client.api.entity.RoleInfo;
import com.syverio.client.api.entity.ShareInfo;
import com.syverio.client.api.utils.XGInfo;
import com.syverio.client.api.utils.XGLog;
import com.syverio.client.core.entity.CreateOrderResponse;
import com.syverio.client.core.service.AuthService;
import com.syverio.client.core.service.OrderCallBack;
import com.syverio.client.core.service.OrderService;
import com.syverio.client.core.utils.NetworkUtil;
import com.syverio.client.inner.XGChannel;
import com.syverio.client.model.KomoeUser;
import com.syverio.client.utils.UriUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class XGChannelImpl extends XGChannel {
    /**
     * A GameSDK login failure with this code makes onLoginFailure end the game instead of
     * reporting a failure.
     */
    public static final int USER_DISAGREE = 4;
    private Activity activity;
	/**
	 * Set by the order callback inside pay; the pay handlers read its trade number.
	 */
	private CreateOrderResponse currentOrderResponse;
	/**
	 * Stored by share so the SDK share handlers know whom to notify.
	 */
	private ShareCallBack currentShareCallBack;
    private KomoeUser komoeUser;
	private PayCallBack currentPayCallback;
	private PayInfo currentPayInfo;
	/**
	 * Becomes true once notifyZone has sent a role; login, logout and account switch reset it so
	 * the next role event sends again.
	 */
	private boolean hasNotifyZone = false;
	/**
	 * Set by the terms handlers: true on accept or ignore, false on refuse.
	 */
	private boolean agreeTerms = false;

	private RoleInfo roleInfo;
	/**
	 * These constants are config keys passed to XGInfo.getValue, not the values themselves;
	 * initSDK reads the merchant, app, server and key entries, and notifyZone reads server_name.
	 */
	public static final String appId = "app_id";
	public static final String appKey = "app_key";
	public static final String merchantId = "merchant_id";
	public static final String serverId = "server_id";
	public static final String serverName ="server_name";
	public static final String secretKey = "secret_key";

	public static final String appsflyerDebug ="enableAppflyDebug";

	@Override
	public void onCreate(Activity activity) {
		this.activity = activity;
        initSDK();
        XGLog.i("onCreate() finished");

	}
	/**
	 * 初始化
	 */
	public void initSDK() {
		// The debug flag only produces a log line here; any text other than "true" in any case
		// does nothing.
		if(XGInfo.getValue(appsflyerDebug).equalsIgnoreCase("true")){
			XGLog.i("AppsFlyer set Debug mode");
		}

		// Init arguments come from config in the order merchant id, app id, server id, app key.
		GameSDK.getInstance().init(this.activity,XGInfo.getValue(merchantId) ,XGInfo.getValue(appId), XGInfo.getValue(serverId), XGInfo.getValue(appKey), new GSCallback() {
            @Override
            public void onSwitchAccount() {
                // Switching accounts is reported to the game as a finished logout with code 200.
                hasNotifyZone = false;
                mUserCallBack.onLogoutFinish(200,"Succes.");
            }

            @Override
            public void onReceiveExchangeProductFailure(int code, String message) {
                //TODO 无视
            }

            @Override
            public void onReceiveExchangeProductSuccess(String sku, String title, String description) {
                //TODO 无视
            }

            @Override
            public void onQueryHistoryOrdersFailure(int code, String message) {
                //TODO 无视
            }

            @Override
            public void onQueryHistoryOrdersSuccess(String orderId, String orderReceipt) {
                //TODO 无视
            }

            @Override
            public void onQueryExchangeProductsSuccess(List<String> skuList) {
                //TODO 无视
            }

            @Override
            public void onQueryExchangeProductsFailure(int code, String message) {
                //TODO 无视
            }

            @Override
            public void onPaySuccess(String outTradeNo, String bsTradeNo) {
                // Success code 200 pairs the game's trade number from currentPayInfo with the
                // trade number of the created order; the last field carries both SDK trade numbers
                // as text.
                PayResult payResult = new PayResult(200, "Succes.", XGChannelImpl.this.currentPayInfo.getGameTradeNo(), XGChannelImpl.this.currentOrderResponse.getTradeNo(), "", "out_trade_no = "+ outTradeNo +", bs_trade_no = "+ bsTradeNo);
                XGChannelImpl.this.currentPayCallback.onPaySuccess(XGChannelImpl.this.currentPayInfo, payResult);
                XGLog.d("支付成功");

            }

            @Override
            public void onPayFailure(int code, String message) {
                // Every failure uses code 2000 with the SDK code as a string; code 1000 goes to
                // onPayCancel, any other code to onPayFail. For example, code 5 with message "x"
                // calls onPayFail with "errorcode = 5 , errormessage = x".
                PayResult payResult = new PayResult(2000, "Pay failed", XGChannelImpl.this.currentPayInfo.getGameTradeNo(),
                        XGChannelImpl.this.currentOrderResponse.getTradeNo(),
                        String.valueOf(code), "errorcode = " + code + " , errormessage = " + message);
                if (code == 1000)
                {
                    XGChannelImpl.this.currentPayCallback.onPayCancel(XGChannelImpl.this.currentPayInfo, payResult);
                } else {
                    XGChannelImpl.this.currentPayCallback.onPayFail(XGChannelImpl.this.currentPayInfo, payResult);
                    XGLog.d("支付失败,channelCode = " + code + " ,channelMsg = " + message);

                }
            }

            @Override
            public void onShareSuccess(int type, String data) {
                currentShareCallBack.onShareSuccess(data);
            }

            @Override
            public void onShareFailure(int type, int resultCode, String data) {
                currentShareCallBack.onShareFail(data);
            }

            @Override
            public void onLogout() {
                hasNotifyZone = false;
                mUserCallBack.onLogoutFinish(200,"Succes.");
            }

            @Override
            public void onLoginSuccess(Bundle bundle) {
                // The user is built from the bundle's "uid" and "username"; AuthService.authInfo
                // combines them with "access_token" into the string that onLoginSuccess receives.
                komoeUser = new KomoeUser(bundle.getString("uid"),bundle.getString("username"));
                String param = AuthService.authInfo(bundle.getString("access_token"),komoeUser.getUid(),komoeUser.getUserName());
                hasNotifyZone = false;
                mUserCallBack.onLoginSuccess(200,param);
                XGLog.i("login success");
            }

            @Override
            public void onLoginFailure(int code, String message) {
                XGLog.e("login fail code = "+code+" msg = "+message);
                // A declined login (code 4) ends the process through gameExit; any other code is
                // reported as 1100 with the SDK code as a string.
                if( code == USER_DISAGREE){
                    gameExit();
                }else {
                    mUserCallBack.onLoginFail(1100, message, String.valueOf(code));
                }
            }

            @Override
            public void onGetUserInfoSuccess(Bundle bundle) {

            }

            @Override
            public void onGetUserInfoFailure(int code, String message) {

            }

            @Override
            public void onUserUpgrade(Bundle bundle) {

            }

            @Override
            public void onGameTermsSuccess(boolean nightPush) {
                agreeTerms = true;
                GameSDK.getInstance().setNightPushEnabled(nightPush);
            }

            @Override
            public void onGameTermsRefuse(int code, String message) {
                XGLog.i("onGameTermsRefuse");
                agreeTerms = false;
                // Refusing the terms exits only when the network is available; offline, the game
                // keeps running with agreeTerms false.
                if(NetworkUtil.isNetworkAvailable(XGChannelImpl.this.activity)){
					gameExit();
				}
            }

            @Override
            public void onGameTermsIgnore() {
                agreeTerms = true;
            }

            @Override
            public void onAccountInvalid() {

                XGLog.i("onAccountInvalid , begin login");
            	// An invalid account is reported as a logout whose message "gameExitAndReLogin"
            	// tells the game to log in again.
            	mUserCallBack.onLogoutFinish(200,"gameExitAndReLogin");
            }
        });
		// The terms dialog is requested right after init, and init success is reported at once
		// without waiting for any SDK callback.
		GameSDK.getInstance().showGameTerms();
		mUserCallBack.onInitSuccess(200, "Succes.", "");
	}

	/**
	 * 登录
	 */
	@Override
	public void login(Activity activity, String extension) {
        GameSDK.getInstance().login();
	}

	/**
	 * 支付
	 */
	@Override
	public void pay(final Activity activity, PayInfo payInfo,
			PayCallBack callBack) {

		// The temporary role holds only name and id, so a purchase can trigger the single zone
		// notification if no role event has sent it yet.
		RoleInfo curRole = new RoleInfo();
		curRole.setRoleName(payInfo.getRoleName());
		curRole.setRoleId(payInfo.getRoleId());
		notifyZone(curRole);
		// Both are stored before the order is created, because the GSCallback pay handlers read
		// them when the SDK answers.
		currentPayInfo = payInfo;
		currentPayCallback = callBack;
		// The notify url is the recharge base followed by /pay-notify/bilien/<xg app id>/v1, since
		// getChannelId is fixed to "bilien".
		final String notify_url = String.format("%s/pay-notify/%s/%s/v1",XGInfo.getXGRechargeUrl(),getChannelId(), XGInfo.getXGAppId());
		XGLog.i("pay notify_url = "+notify_url);
		// The order is created under the config value for "XgAppId"; only after the order exists
		// does the SDK payment start.
		OrderService.createOrder(activity, XGInfo.getValue("XgAppId"), payInfo, new OrderCallBack() {
			@Override
			public void onOrderCreated(PayInfo orderPayInfo,CreateOrderResponse response) {
				currentOrderResponse = response;
				XGLog.i("拉起渠道支付传入的订单号为："+response.getTradeNo());
				// The SDK payment gets the created order's trade number, the product id and
				// notify_url.
				GameSDK.getInstance().pay(orderPayInfo.getServerId(),orderPayInfo.getServerId(),response.getTradeNo(),orderPayInfo.getProductId(),notify_url,"");
			}
		}, callBack);
	}
    /**
     * Returns the text after the first "__" when it appears past position 0: "a__b__c" gives
     * "b__c", while "__x" and "abc" come back unchanged.
     */
    private String getChannelUid(String uid){
		if (uid.indexOf("__") > 0)
			return uid.substring(uid.indexOf("__") + 2);
		else
			return uid;
	}

	@Override
	public String getChannelId() {
		return "bilien";
	}

	@Override
	public void exit(Activity activity, ExitCallBack callBack, String extension) {

        // Exit is handed straight back to the caller through onNoChannelExiter; GameSDK shows no
        // exit dialog.
        callBack.onNoChannelExiter();
	}

	@Override
	public void logout(Activity activity, String extension) {//注销，到登录页面方法调用
        GameSDK.getInstance().logout();
	}

	@Override
	public void switchAccount(Activity activity, String extension) {
        GameSDK.getInstance().switchAccount();
	}

	/**
	 * 角色数据上传
	 */
	public void onCreateRole(RoleInfo roleInfo){
		this.roleInfo = roleInfo;
		// The role is registered with GameSDK before notifyZone, which may also send it as the
		// zone role.
		GameSDK.getInstance().createRole(roleInfo.getRoleName(),roleInfo.getRoleId(),roleInfo.getServerId(),roleInfo.getServerName());
		notifyZone(roleInfo);
		XGLog.i("Finish onCreateRole...");

	}
	public void onEnterGame(RoleInfo roleInfo){
		this.roleInfo = roleInfo;
		notifyZone(roleInfo);
		XGLog.i("Finish onEnterGame...");
	}
	public void onRoleLevelup(RoleInfo roleInfo){
		super.onRoleLevelup(roleInfo);
		// A level-up only stores the role after super runs; nothing is sent to GameSDK here.
		this.roleInfo = roleInfo;
	}

	@Override
	public void onDestroy(Activity activity) {
		super.onDestroy(activity);
		GameSDK.getInstance().appDestroy(activity);
	}

	@Override
	public void onPause(Activity activity) {
		super.onPause(activity);
		// Pause and resume are mirrored to GameSDK as offline and online.
		GameSDK.getInstance().appOffline(activity);
	}

	@Override
	public void onResume(Activity activity) {
		super.onResume(activity);
		GameSDK.getInstance().appOnline(activity);
	}

	@Override
	public boolean isMethodSupported(String method) {
		// The nine names must match the String methods below exactly, including the capital in
		// OpenQuestionnaire.
		return "gameExit".equals(method) || "addTrackEvent".equals(method) ||"firebaseTrackEvent".equals(method) ||"showNotice".equals(method)
				||"getUDID".equals(method) || "openCustomerServiceCenter".equals(method) || "OpenQuestionnaire".equals(method) || "showAgreementWithPrivacy".equals(method) ||"showAgreementWithLicence".equals(method);
	}

	/**
	 * 分享
	 */
	@Override
	public boolean share(Activity activity, ShareInfo info, ShareCallBack callBack) {

		currentShareCallBack = callBack;
		// A picture path takes priority over text. Facebook with a picture sends only the image,
		// while Twitter sends the text and the image together; any other channel sends nothing.
		if("facebook".equals(info.getShareChannel())){
			if(info.getSharePicturePath() != null){
				GameSDK.getInstance().facebookShare(activity, UriUtils.getImageUriFromPath(activity, info.getSharePicturePath()));
			}else if(info.getShareContent() != null){
				GameSDK.getInstance().facebookShare(activity, info.getShareContent());
			}
		}else if("twitter".equals(info.getShareChannel())){
			if(info.getSharePicturePath() != null){
				GameSDK.getInstance().twitterShare(activity, info.getShareContent(), UriUtils.getImageUriFromPath(activity, info.getSharePicturePath()));
			}else if(info.getShareContent() != null){
				GameSDK.getInstance().twitterShare(activity, info.getShareContent());
			}
		}
		return super.share(activity, info, callBack);
	}

	/**
	 * openUserCenter
	 */
	@Override
	public void openUserCenter(Activity activity,String extension ) {
		super.openUserCenter(activity,extension);
		try {
			// The extension is read as JSON with roleId, roleName, cpServerId and customData, and
			// optString turns missing keys into "". Text that is not JSON falls back to the stored
			// role with empty customData, or to all empty values.
			JSONObject object = new JSONObject(extension);
			GameSDK.getInstance().userCenter(object.optString("roleId"),object.optString("roleName"),object.optString("cpServerId"),object.optString("customData"));
		} catch (JSONException e) {
			e.printStackTrace();
			if (roleInfo!=null) {
				GameSDK.getInstance().userCenter(roleInfo.getRoleId(),roleInfo.getRoleName(),roleInfo.getServerId(),"");
			} else {
				GameSDK.getInstance().userCenter("","","","");
			}
		}
	}

	public String showAgreementWithPrivacy(String msg, XGGenericCallBack callBack, String callbackId) {
		int country;
		try {
			JSONObject object = new JSONObject(msg);
			// A missing or non-integer cpServerArea, or a message that is not JSON, uses area 2;
			// the result is always "success" and the callback is not called.
			country = object.getInt("cpServerArea");
		}catch (Exception e){
			XGLog.w("showPrivacyPolicy params parseInt error");
			country = 2;
		}
		GameSDK.getInstance().showPrivacyPolicy(country);
		return "success";
	}

	public String showAgreementWithLicence(String msg, XGGenericCallBack callBack, String callbackId) {
		int country;
		try {
			JSONObject object = new JSONObject(msg);
			country = object.getInt("cpServerArea");
		}catch (Exception e){
			XGLog.w("showPrivacyPolicy params parseInt error");
			country = 2;
		}
		GameSDK.getInstance().showUserAgreement(country);
		return "success";
	}

	public String showNotice(String msg, XGGenericCallBack callBack, String callbackId) {
		String webUrl;
		try {
			JSONObject object = new JSONObject(msg);
			// Without a readable webURL, showNotice is still called, with an empty string.
			webUrl = object.getString("webURL");
		}catch (Exception e){
			XGLog.w("showPrivacyPolicy params parseInt error");
			webUrl = "";
		}
		GameSDK.getInstance().showNotice(webUrl);
		return "success";
	}

	public String openCustomerServiceCenter(String msg, XGGenericCallBack mCallback, String mCallId) {
		try {
			JSONObject object = new JSONObject(msg);
			// Uses the same JSON keys and fallbacks as openUserCenter, with the stored activity
			// passed first.
			GameSDK.getInstance().customerService(this.activity,object.optString("roleId"),object.optString("roleName"),object.optString("cpServerId"),object.optString("customData"));
		} catch (JSONException e) {
			if (roleInfo!=null) {
				GameSDK.getInstance().customerService(this.activity,roleInfo.getRoleId(),roleInfo.getRoleName(),roleInfo.getServerId(),"");
			} else {
				GameSDK.getInstance().customerService(this.activity,"","","","");
			}
		}
		return "success";
	}
	public String OpenQuestionnaire(String msg,XGGenericCallBack mCallback, String mCallId) {
		try {
			JSONObject object = new JSONObject(msg);
			// Only roleId and cpServerId are used; text that is not JSON falls back to the stored
			// role or to empty strings.
			GameSDK.getInstance().questionnaire(object.optString("roleId"),object.optString("cpServerId"));
		} catch (JSONException e) {
			if (roleInfo!=null) {
				GameSDK.getInstance().questionnaire(roleInfo.getRoleId(),roleInfo.getServerId());
			} else {
				GameSDK.getInstance().questionnaire("","");
			}
		}
		return "success";
	}
	public String getUDID(String msg, XGGenericCallBack callBack, String callbackId) {
		// The UDID reaches the game through the callback with code 200 and the caller's id; the
		// returned string only confirms the call.
		callBack.onXGGenericCallBack(200,callbackId,GameSDK.getInstance().getUDID());
		return "success";
	}

	public String gameExit()
	{
		GameSDK.getInstance().appDestroy(activity);
		// System.exit does not return, so the process ends after appDestroy and the string below
		// is never delivered.
		System.exit(0);
		return "game exit";
	}
	private void notifyZone(RoleInfo roleInfo){
		XGLog.i("prepare to notifyZone");
		// Sends only while hasNotifyZone is false and both the role id and the name are non-empty;
		// a role missing either value is skipped and does not block a later one.
		if (!hasNotifyZone && !TextUtils.isEmpty(roleInfo.getRoleId())&&!TextUtils.isEmpty(roleInfo.getRoleName()) ){
			// The first argument is the configured server_name value, not a field of the role.
			GameSDK.getInstance().notifyZone(XGInfo.getValue(serverName),roleInfo.getRoleId(),roleInfo.getRoleName(),roleInfo.getServerId(),roleInfo.getServerName());
			hasNotifyZone = true;
			XGLog.i("finish in notifyZone");
		}
	}

	public String addTrackEvent(String msg) {
		JSONObject json;
		try {
			json = new JSONObject(msg);
			// The message must hold "eventName" and an "eventValue" object, or "false" is
			// returned. Each value is turned into text: {"level":5} becomes level→"5", and a
			// nested object becomes its JSON text.
			JSONObject paramJson = json.getJSONObject("eventValue");
			Map<String, Object> eventValues = new HashMap<>();
			String key;
			Iterator<String> keyIterator = paramJson.keys();
			while (keyIterator.hasNext()) {
				key = keyIterator.next();
				eventValues.put(key, paramJson.get(key).toString());
			}

			GameSDK.getInstance().appsflyerTrackEvent(activity,json.getString("eventName"),eventValues);
			return "success";
		} catch (JSONException e) {
			XGLog.e("upLoadEventToAF fail , error msg = "+e.getMessage());
			e.printStackTrace();
			return "false";
		}
	}

	public String firebaseTrackEvent(String msg) {
		JSONObject json;
		try {
			json = new JSONObject(msg);
			// Builds the event map in the same way as addTrackEvent, then sends it to Firebase
			// instead of AppsFlyer.
			JSONObject paramJson = json.getJSONObject("eventValue");
			Map<String, Object> eventValues = new HashMap<>();
			String key;
			Iterator<String> keyIterator = paramJson.keys();
			while (keyIterator.hasNext()) {
				key = keyIterator.next();
				eventValues.put(key, paramJson.get(key).toString());
			}
			GameSDK.getInstance().firebaseTrackEvent(activity,json.getString("eventName"),eventValues);
			return "success";
		} catch (JSONException e) {
			XGLog.e("upLoadEventToAF fail , error msg = "+e.getMessage());
			e.printStackTrace();
			return "false";
		}
	}
}
