/*
 * Singleton facade the game calls: on first use it loads the packed channel class by reflection,
 * then forwards login, pay, share, role events and lifecycle calls to it. Only config (through
 * XGInfo), the latest Activity and a login flag are kept here. setUserCallBack wraps the game's
 * listener so login success and logout update userState before the game hears of them. onCreate
 * loads the saved device id, records the activity later used by requestPermissions, and may show
 * the privacy dialog.
 */
package com.syverio.client.api;

import android.app.Activity;
import android.view.View;

import com.syverio.client.api.callback.ExitCallBack;
import com.syverio.client.api.callback.PayCallBack;
import com.syverio.client.api.callback.ShareCallBack;
import com.syverio.client.api.callback.UserCallBack;
import com.syverio.client.api.callback.XGGenericCallBack;
import com.syverio.client.api.entity.PayInfo;
import com.syverio.client.api.entity.RoleInfo;
import com.syverio.client.api.entity.ShareInfo;
import com.syverio.client.api.utils.StringUtil;
import com.syverio.client.api.utils.XGHelpUtils;
import com.syverio.client.api.utils.XGInfo;
import com.syverio.client.api.utils.XGLog;
import com.syverio.client.api.utils.XGSharePreferenceUtils;
import com.syverio.client.core.dialog.PrivacyDialogView;
import com.syverio.client.core.service.InitService;
import com.syverio.client.inner.XGChannel;

import java.lang.reflect.Method;

/**
 * 游戏接入入口：加载打包的渠道 XGChannelImpl，并把每个调用转给它
 */
public class SYVERIO implements IXGSDK {
    /**
     * Fully qualified name of the channel implementation expected in the build; loaded once by the
     * constructor.
     */
    private static final String CHANNEL_CLASS = "com.syverio.client.impl.XGChannelImpl";

    /**
     * volatile so the double-checked lock in getInstance publishes a fully built instance to other
     * threads.
     */
    private volatile static SYVERIO instance;

    /**
     * Null when the channel class could not be loaded or instantiated; hasPackedChannel reports
     * this.
     */
    private XGChannel channel;
    /**
     * Latest Activity from onCreate or onResume; requestPermissions asks through it.
     */
    private Activity activity;
    /**
     * 1 after a login success, 0 at start and after a logout finishes; read by getUserState.
     */
    private int userState = 0;

    /**
     * The unsynchronized check skips the lock once the instance exists; the inner check stops two
     * racing threads from both constructing it.
     */
    public static SYVERIO getInstance() {
        if (instance == null) {
            synchronized (SYVERIO.class) {
                if (instance == null) {
                    instance = new SYVERIO();
                }
            }
        }
        return instance;
    }

    private SYVERIO() {
        try {
            // Needs an accessible no-argument constructor; a missing class, a wrong type or a
            // throwing constructor is logged and leaves channel null.
            channel = (XGChannel) Class.forName(CHANNEL_CLASS).newInstance();
        } catch (Exception e) {
            XGLog.e("load channel fail", e);
        }
    }

    @Override
    public void setConfigProperties(String jsonString) {
        XGInfo.setConfigProperties(jsonString);
    }

    @Override
    public void setPingServer(String url) {
        XGInfo.setPingServer(url);
    }

    @Override
    public void setUserCallBack(final UserCallBack userCallback) {
        // The channel keeps this wrapper rather than the game's listener, so the state changes
        // below happen before each event is passed on.
        channel.setUserCallBack(new UserCallBack() {
            @Override
            public void onInitSuccess(int code, String msg, String data) {
                userCallback.onInitSuccess(code, msg, data);
            }

            @Override
            public void onLoginSuccess(int code, String authInfo) {
                // Set before the game's callback, so getUserState already returns 1 inside the
                // game's onLoginSuccess.
                userState = 1;
                userCallback.onLoginSuccess(code, authInfo);
            }

            @Override
            public void onLoginFail(int code, String msg, String channelCode) {
                userCallback.onLoginFail(code, msg, channelCode);
            }

            @Override
            public void onLogoutFinish(int code, String msg) {
                // Cleared before forwarding, so the game sees 0 from getUserState inside
                // onLogoutFinish.
                userState = 0;
                userCallback.onLogoutFinish(code, msg);
            }
        });
    }

    @Override
    public void onCreate(final Activity activity) {
        this.activity = activity;
        // Loaded before the channel's onCreate, so channel code calling getDeviceId there gets the
        // saved id.
        XGInfo.loadXGDeviceId(activity);
        channel.onCreate(activity);
        InitService.initSyveRioConfig(activity);
        // 配置了隐私协议且用户未同意过：弹隐私协议
        if (!StringUtil.isEmpty(XGInfo.getXGPrivacyUrl()) && !XGHelpUtils.isHadBeenAgree(activity)) {
            showPrivacyDialog(activity, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Storing the current time makes isHadBeenAgree true on later launches, so
                    // this dialog is not offered again.
                    XGSharePreferenceUtils.getInstance(activity).setLongValue(AGREE_XG_PRIVACY_TIME, System.currentTimeMillis());
                }
            });
        }
    }

    /**
     * 显示隐私协议弹窗，同意后调用 listener
     */
    public void showPrivacyDialog(Activity activity, View.OnClickListener listener) {
        PrivacyDialogView dialog = new PrivacyDialogView(activity);
        dialog.show();
        dialog.setAgreeButtonListener(listener);
    }

    @Override
    public void onResume(Activity activity) {
        // Refreshed on resume so requestPermissions uses the activity now in front.
        this.activity = activity;
        channel.onResume(activity);
    }

    @Override
    public void onPause(Activity activity) {
        channel.onPause(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        channel.onDestroy(activity);
    }

    @Override
    public void login(Activity activity, String jsonString) {
        channel.login(activity, jsonString);
    }

    @Override
    public void logout(Activity activity, String jsonString) {
        channel.logout(activity, jsonString);
    }

    @Override
    public void switchAccount(Activity activity, String json) {
        channel.switchAccount(activity, json);
    }

    @Override
    public void bindAccount(Activity activity, String json) {
        channel.bindAccount(activity, json);
    }

    @Override
    public void openUserCenter(Activity activity, String jsonString) {
        channel.openUserCenter(activity, jsonString);
    }

    @Override
    public void pay(Activity activity, PayInfo payInfo, PayCallBack callBack) {
        channel.pay(activity, payInfo, callBack);
    }

    @Override
    public void exit(Activity activity, ExitCallBack callBack, String jsonString) {
        channel.exit(activity, callBack, jsonString);
    }

    @Override
    public void releaseResource(Activity activity, String json) {
        channel.releaseResource(activity, json);
    }

    @Override
    public boolean share(Activity activity, ShareInfo info, ShareCallBack callBack) {
        // Passes on the channel's answer; XGChannel's base share returns false when a channel does
        // not override it.
        return channel.share(activity, info, callBack);
    }

    @Override
    public void onCreateRole(RoleInfo roleInfo) {
        channel.onCreateRole(roleInfo);
    }

    @Override
    public void onEnterGame(RoleInfo roleInfo) {
        channel.onEnterGame(roleInfo);
    }

    @Override
    public void onRoleLevelup(RoleInfo roleInfo) {
        channel.onRoleLevelup(roleInfo);
    }

    @Override
    public int getUserState() {
        return userState;
    }

    @Override
    public boolean hasPackedChannel() {
        return channel != null;
    }

    @Override
    public String getChannelId() {
        return channel.getChannelId();
    }

    @Override
    public String getDeviceId() {
        return XGInfo.getXGDeviceId();
    }

    @Override
    public boolean isMethodSupport(String methodName) {
        // Gatekeeper for callXGMethod; XGChannel's default refuses every name.
        return channel.isMethodSupported(methodName);
    }

    /**
     * 反射调用渠道同名的 public 方法：(json, callback, callbackId)、(json) 或 ()
     */
    @Override
    public Object callXGMethod(String methodName, Object object, XGGenericCallBack callback, String jsonString) {
        // Unsupported names return null without any reflection, the same result as a failed call.
        if (!isMethodSupport(methodName)) {
            return null;
        }
        try {
            // getMethods lists public methods, inherited ones included; the first name match with
            // 3, 1 or 0 parameters is invoked, and matches with other counts are skipped.
            for (Method method : channel.getClass().getMethods()) {
                if (!method.getName().equals(methodName)) {
                    continue;
                }
                switch (method.getParameterTypes().length) {
                    case 3:
                        // The three-parameter form gets the JSON, the callback and object's text
                        // as the callback id; for example object 7 becomes "7", and a null object
                        // becomes "null".
                        return method.invoke(channel, jsonString, callback, String.valueOf(object));
                    case 1:
                        return method.invoke(channel, jsonString);
                    case 0:
                        return method.invoke(channel);
                }
            }
        } catch (Exception e) {
            // Invocation errors, argument-type mismatches among them, are logged and fall through
            // to null.
            XGLog.e("callXGMethod " + methodName + " fail", e);
        }
        return null;
    }

    @Override
    public void requestPermissions(String[] requestPermissions) {
        // Uses the stored activity and the request code from IXGSDK; results arrive in that
        // Activity's onRequestPermissionsResult.
        activity.requestPermissions(requestPermissions, REQUEST_PERMISSION_CODE);
    }
}
