/*
 * Called on the UI thread once the server returns a trade number.
 */
package com.syverio.client.core.service;

import com.syverio.client.api.entity.PayInfo;
import com.syverio.client.core.entity.CreateOrderResponse;

public interface OrderCallBack {

	void onOrderCreated(PayInfo payInfo, CreateOrderResponse response);
}
