/*
 * Single-method callback through which a channel's exit returns control.
 */
package com.syverio.client.api.callback;

public interface ExitCallBack {

    /**
     * 渠道没有退出框，由游戏自己处理退出
     */
    void onNoChannelExiter();
}
