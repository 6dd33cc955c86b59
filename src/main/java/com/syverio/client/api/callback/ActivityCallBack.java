/*
 * Callback receiving the server's ResponseInfo after a gift-code exchange finishes.
 */
package com.syverio.client.api.callback;

import com.syverio.client.api.utils.ResponseInfo;

public interface ActivityCallBack {

    void onExchangeGiftCodeFinish(ResponseInfo responseInfo);
}
