/*
 * Contract for sharing ShareInfo from an Activity, with the outcome arriving later through
 * ShareCallBack's success or failure method.
 */
package com.syverio.client.api;

import android.app.Activity;

import com.syverio.client.api.callback.ShareCallBack;
import com.syverio.client.api.entity.ShareInfo;

public interface IShare {

    /**
     * @param activity
     * @param info      分享内容
     * @param callBack  分享回调
     * @return          是否已处理
     */
    boolean share(Activity activity, ShareInfo info, ShareCallBack callBack);
}
