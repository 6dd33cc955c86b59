package com.syverio.client.api;

import android.app.Activity;

import com.syverio.client.api.callback.ExitCallBack;
import com.syverio.client.api.callback.PayCallBack;
import com.syverio.client.api.callback.UserCallBack;
import com.syverio.client.api.callback.XGGenericCallBack;
import com.syverio.client.api.entity.PayInfo;

/**
 * One implementation of this interface also has to provide every listed feature interface, from
 * lifecycle to push.
 */
public interface IXGSDK extends IAndroidLifeCycle, IDataMonitor, IActivity, ILive, IShare, IPush, IFeedback, IQuestionnaire,
        IAnnounce, ISocial, IStatistics,IXGFCMPush {

    /**
     * Preference key for the privacy agreement time; the privacy dialog writes 0 here when the
     * user disagrees.
     */
    String AGREE_XG_PRIVACY_TIME = "agreeXgPrivacyTime";
    String REQUEST_PERMISSION = "requestPermissions";
    String XG_REQUEST_PERMISSION_PREFIX = "syverioRequest_";
    int REQUEST_PERMISSION_CODE = 101;
    String XGVERSION = "2.3.2";
    /**
     * Senders and receivers must use this same action string, or the broadcast is not matched.
     */
    String XG_BROADCAST_ACTION = "com.syverio.action";
    /**
     * Extra key for the broadcast payload. Both sides must use the same key.
     */
    String XG_BROADCAST_PAYLOAD_KEY = "xgpayload";

    /**
     * @param jsonString 初始配置
     */
    void setConfigProperties(String jsonString);
    /**
     * @param url 平台设置PingUrl
     */
    void setPingServer(String url);

    /**
     * @param activity
     * @param jsonString  配置属性
     */
    void login(Activity activity,String jsonString);

    /**
     * @param activity
     * @param jsonString  配置属性
     */
    void logout(Activity activity,String jsonString);

    /**
     * @param activity
     * @param jsonString  配置属性
     */
    void openUserCenter(Activity activity,String jsonString);

    /**
     * @param activity
     * @param payInfo  支付对象
     * @param callBack  支付回调
     */
    void pay(Activity activity, PayInfo payInfo, PayCallBack callBack);

    /**
     *获取当前用户状态
     * @return   状态码
     */
    int getUserState();

    /**
     *是否已合包输出
     * @return  已打包 true ，未打包 false
     */
    boolean hasPackedChannel();

    /**
     * @return  serverChannelId
     */
    String getChannelId();

    /**
     * @return  serverDeviceId
     */
    String getDeviceId();

    /***
     * serverSDKMethod          sdk支持的方法列表
     * @param methodName        函数名称
     * @return                  true 支持 ， false 不支持
     */
    boolean isMethodSupport(String methodName);

    /**
     * 直达SDK method接口
     * @param methodName        syverioMethodName
     * @param object            数据对象
     * @param callback          回调
     * @param jsonString        json数据
     * @return                  返回结果
     */
    Object callXGMethod(String methodName, Object object, XGGenericCallBack callback,String jsonString);

    /**
     * @param userCallback  account回调
     */
    void setUserCallBack(UserCallBack userCallback);

    /**
     * @param activity
     * @param callBack     exit 回调
     * @param jsonString   退出配置（json）
     */
    void exit(Activity activity, ExitCallBack callBack, String jsonString);

    /** 释放资源
     * @param activity
     * @param json
     *
     */
    void releaseResource(Activity activity, String json);

    /** 绑定登录账号
     * @param activity
     * @param json
     */
    void bindAccount(Activity activity, String json);

    /** 切换登录账号
     * @param activity
     * @param json
     */
    void switchAccount(Activity activity, String json);
    /**
     * @param requestPermissions 请求权限列表
     */
    void requestPermissions(String[] requestPermissions);

}
