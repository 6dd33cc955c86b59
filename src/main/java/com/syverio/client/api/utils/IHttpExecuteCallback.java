/*
 * Receives the outcome of HttpUtils.executeHttpPost on its worker thread.
 */
package com.syverio.client.api.utils;

public interface IHttpExecuteCallback {

	/**
	 * @param code the HTTP status, or -1 when the request failed
	 * @param data the response body, or the error
	 */
	void callback(int code, String data);
}
