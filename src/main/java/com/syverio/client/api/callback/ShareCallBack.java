/*
 * Share outcome callback; success and failure each carry a data string.
 */
package com.syverio.client.api.callback;

public interface ShareCallBack {

    void onShareSuccess(String data);

    void onShareFail(String data);
}
