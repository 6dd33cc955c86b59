/*
 * Result callback for callXGMethod, tagged with the callback id string.
 */
package com.syverio.client.api.callback;

public interface XGGenericCallBack {

    void onXGGenericCallBack(int code, String callbackId, String data);
}
