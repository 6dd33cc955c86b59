/*
 * Fire-and-forget HTTP POST helper: each call starts its own thread, writes the body as UTF-8,
 * reads the whole reply and hands the status and text to the callback on that worker thread.
 */
package com.syverio.client.api.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
	/**
	 * Used for both connecting and reading, in milliseconds, so each may take up to 15 seconds.
	 */
	private static final int TIMEOUT = 15000;

	/**
	 * Posts the body on a new thread and calls back on that thread with the HTTP status and the
	 * response body, or with -1 and the error when no answer came.
	 */
	public static void executeHttpPost(final String url, final String body, final boolean json,
			final IHttpExecuteCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int code;
				String data;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod("POST");
					conn.setConnectTimeout(TIMEOUT);
					conn.setReadTimeout(TIMEOUT);
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", json ? "application/json;charset=UTF-8"
							: "application/x-www-form-urlencoded;charset=UTF-8");
					OutputStream out = conn.getOutputStream();
					out.write(body.getBytes("UTF-8"));
					out.close();
					code = conn.getResponseCode();
					// Statuses of 400 and above carry their body on the error stream;
					// getInputStream throws for them instead.
					InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					// getErrorStream can return null, and then the data is an empty string.
					if (in != null) {
						byte[] buf = new byte[4096];
						int n;
						while ((n = in.read(buf)) != -1) {
							bytes.write(buf, 0, n);
						}
						in.close();
					}
					data = bytes.toString("UTF-8");
					conn.disconnect();
				} catch (Exception e) {
					XGLog.e("http post failed: " + url, e);
					code = -1;
					data = e.toString();
				}
				// Reached on success and failure alike, so the callback runs exactly once per
				// request; callers needing the UI thread must switch, as OrderService does.
				callback.callback(code, data);
			}
		}).start();
	}
}
