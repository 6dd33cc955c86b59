/*
 * Base class the packed channel extends: SYVERIO instantiates the subclass by name and forwards
 * calls to it. The abstract methods must be implemented. Lifecycle, role, user-center, bind and
 * release hooks do nothing by default, share returns false, and isMethodSupported refuses every
 * name, which makes SYVERIO.callXGMethod return null.
 */
package com.syverio.client.inner;

import android.app.Activity;

import com.syverio.client.api.callback.ExitCallBack;
import com.syverio.client.api.callback.PayCallBack;
import com.syverio.client.api.callback.ShareCallBack;
import com.syverio.client.api.callback.UserCallBack;
import com.syverio.client.api.entity.PayInfo;
import com.syverio.client.api.entity.RoleInfo;
import com.syverio.client.api.entity.ShareInfo;

/**
 * 渠道基类：打包的渠道实现 login、pay 等，其余默认不做事
 */
public abstract class XGChannel {

    /**
     * Set by SYVERIO.setUserCallBack to a wrapper that updates login state; subclasses report
     * login and logout through it.
     */
    protected UserCallBack mUserCallBack;

    public void setUserCallBack(UserCallBack userCallBack) {
        this.mUserCallBack = userCallBack;
    }

    public void onCreate(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onCreateRole(RoleInfo roleInfo) {
    }

    public void onEnterGame(RoleInfo roleInfo) {
    }

    public void onRoleLevelup(RoleInfo roleInfo) {
    }

    public void openUserCenter(Activity activity, String extension) {
    }

    public void bindAccount(Activity activity, String extension) {
    }

    public void releaseResource(Activity activity, String extension) {
    }

    public boolean share(Activity activity, ShareInfo info, ShareCallBack callBack) {
        return false;
    }

    /**
     * Override to allow names for SYVERIO.callXGMethod; the public method of that name must take
     * three, one or no parameters.
     */
    public boolean isMethodSupported(String method) {
        return false;
    }

    /**
     * Returned as is by SYVERIO.getChannelId and XGInfo.getChannelId.
     */
    public abstract String getChannelId();

    public abstract void login(Activity activity, String extension);

    public abstract void logout(Activity activity, String extension);

    public abstract void switchAccount(Activity activity, String extension);

    public abstract void pay(Activity activity, PayInfo payInfo, PayCallBack callBack);

    public abstract void exit(Activity activity, ExitCallBack callBack, String extension);
}
