/*
 * Sends the phone-binding requests (SMS captcha, bind with captcha, and three lookups) as
 * asynchronous JSON POSTs and hands each result to a callback. sendCaptcha and bindMobile wrap
 * their payload in a RequestInfo, which sign encrypts with AES and then signs using a key derived
 * from the app key by getSignKey. The three lookup methods post plain JSON with no encryption or
 * signature. Each call builds its own ResponseInfo. ResponseInfoBuilder fills it from the HTTP
 * result before the matching callback method runs, so no state is shared between requests.
 */
package com.syverio.client.webapi.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syverio.client.api.callback.ActivityCallBack;
import com.syverio.client.api.callback.QueryMobileInfoCallBack;
import com.syverio.client.api.entity.BindMobileInfo;
import com.syverio.client.api.utils.AesUtil;
import com.syverio.client.api.utils.HttpUtils;
import com.syverio.client.api.utils.IHttpExecuteCallback;
import com.syverio.client.api.utils.ResponseInfo;
import com.syverio.client.api.utils.XGInfo;
import com.syverio.client.api.utils.XGLog;
import com.syverio.client.webapi.util.RequestUtils;
import com.syverio.client.webapi.util.ResponseInfoBuilder;
import com.syverio.client.webapi.util.StringUtils;
import com.syverio.client.webapi.vo.BindMobileQueryRequest;
import com.syverio.client.webapi.vo.BindMobileRequest;
import com.syverio.client.webapi.vo.RequestInfo;
import com.syverio.client.webapi.vo.SmsCaptchaRequest;

import java.security.MessageDigest;

public class BindMobileService{
	/**
	 * http发送获取验证码请求
	 * @param bindMobileInfo
	 * @param callback
	 */
	public void sendCaptcha(BindMobileInfo bindMobileInfo,final ActivityCallBack callback){

		// The captcha sent to the phone is what bindMobile later posts back as its captcha field.
		String url = XGInfo.getXgActivityUrl() + "/sms-captcha/v3";
		SmsCaptchaRequest captchaRequest = new SmsCaptchaRequest();
		captchaRequest.setMobile(bindMobileInfo.getMobile());
		captchaRequest.setUid(bindMobileInfo.getUid());
		captchaRequest.setServerId(bindMobileInfo.getServerId());
		captchaRequest.setZoneId(bindMobileInfo.getZoneId());
		captchaRequest.setRoleId(bindMobileInfo.getRoleId());
		captchaRequest.setRoleName(bindMobileInfo.getRoleName());
		captchaRequest.setXgAppId(XGInfo.getXGAppId());

		captchaRequest.setChannelId(XGInfo.getChannelId());
		captchaRequest.setDeviceId(XGInfo.getXGDeviceId());
		// The timestamp sits inside the data payload, so it is encrypted and covered by the
		// signature along with the other fields.
		captchaRequest.setTs(RequestUtils.getTs());
		RequestInfo requestInfo = new RequestInfo();
		// At this point data is the plain JSON; sign replaces it in place with the encrypted text.
		requestInfo.setData(JSON.toJSONString(captchaRequest));
		requestInfo.setXgAppId(XGInfo.getXGAppId());
		try{
			// A signing failure is only logged, and the request is still posted with whatever data
			// and sign values RequestInfo holds at that moment.
			sign(requestInfo,XGInfo.getXGAppKey());
		}catch (Exception e){
			XGLog.e("exception occured when signing" ,e);
		}
		String jsonData = JSON.toJSONString(requestInfo);
		// Declared final so the anonymous callback can fill it; a fresh instance per call keeps
		// concurrent requests apart.
		final ResponseInfo responseInfo = new ResponseInfo();
		// http发送获取验证码请求
		HttpUtils.executeHttpPost(url, jsonData, true, new IHttpExecuteCallback(){
			@Override
			public void callback(int resultCode, String resultJsonStr) {
				// The result code and body are turned into responseInfo first, so the activity
				// callback only ever sees the built object.
				ResponseInfoBuilder.handleHttpResponse(responseInfo, resultCode, resultJsonStr);
				callback.onSendCaptchaFinish(responseInfo);
			}});
	}

	/**
	 * Uses the same encrypt-then-sign envelope as sendCaptcha, with mobileCode carried in the
	 * captcha field alongside the same mobile and role fields.
	 */
	public void bindMobile(BindMobileInfo bindMobileInfo, String mobileCode, final ActivityCallBack callback) {

		String url = XGInfo.getXgActivityUrl() + "/push/bind-mobile-service/v3";
		BindMobileRequest bindMobileRequest = new BindMobileRequest();
		bindMobileRequest.setMobile(bindMobileInfo.getMobile());
		bindMobileRequest.setCaptcha(mobileCode);
		bindMobileRequest.setXgAppId(XGInfo.getXGAppId());

		bindMobileRequest.setChannelId(XGInfo.getChannelId());
		bindMobileRequest.setDeviceId(XGInfo.getXGDeviceId());

		bindMobileRequest.setUid(bindMobileInfo.getUid());
		bindMobileRequest.setServerId(bindMobileInfo.getServerId());
		bindMobileRequest.setZoneId(bindMobileInfo.getZoneId());
		bindMobileRequest.setRoleId(bindMobileInfo.getRoleId());
		bindMobileRequest.setRoleName(bindMobileInfo.getRoleName());
		bindMobileRequest.setTs(RequestUtils.getTs());
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.setData(JSON.toJSONString(bindMobileRequest));
		requestInfo.setXgAppId(XGInfo.getXGAppId());
		try {
			sign(requestInfo, XGInfo.getXGAppKey());
		} catch (Exception e) {
			XGLog.e("exception occured when signing", e);
		}
		String jsonData = JSON.toJSONString(requestInfo);

		final ResponseInfo responseInfo = new ResponseInfo();
		HttpUtils.executeHttpPost(url, jsonData, true, new IHttpExecuteCallback() {
			@Override
			public void callback(int resultCode, String resultJsonStr) {
				ResponseInfoBuilder.handleHttpResponse(responseInfo, resultCode, resultJsonStr);
				callback.onBindMobileFinish(responseInfo);
			}
		});
	}
	/**
	 * 获取绑定手机号
	 * @param appId
	 * @param uid
	 * @param callback
	 */
	public  void getBindInfoByUid(String appId, String uid, final QueryMobileInfoCallBack callback)
	{
		// Unlike the captcha and bind calls, the lookups send the query JSON directly, with no
		// RequestInfo envelope, encryption or sign field.
		String url = XGInfo.getXgActivityUrl() + "/bind_mobile/query_uid";
		BindMobileQueryRequest bindmobileQueryRequest = new BindMobileQueryRequest();
		bindmobileQueryRequest.setAppId(appId);
		bindmobileQueryRequest.setUid(uid);

		String jsonData = JSON.toJSONString(bindmobileQueryRequest);

		final ResponseInfo responseInfo = new ResponseInfo();
		HttpUtils.executeHttpPost(url, jsonData, true, new IHttpExecuteCallback() {
			@Override
			public void callback(int resultCode, String resultJsonStr) {
				ResponseInfoBuilder.handleHttpResponse(responseInfo, resultCode, resultJsonStr);
				callback.onGetBindInfoByUid(responseInfo);
			}
		});
	}

	/**
	 * 根据手机号获取绑定信息
	 * @param appId
	 * @param mobile
	 * @param callback
	 */
	public void getBindInfoByMobile(String appId, String mobile, final QueryMobileInfoCallBack callback){
		String url = XGInfo.getXgActivityUrl() + "/bind_mobile/query_mobile";
		BindMobileQueryRequest bindmobileQueryRequest = new BindMobileQueryRequest();
		bindmobileQueryRequest.setAppId(appId);
		bindmobileQueryRequest.setMobile(mobile);

		String jsonData = JSON.toJSONString(bindmobileQueryRequest);
		final ResponseInfo responseInfo = new ResponseInfo();
		HttpUtils.executeHttpPost(url, jsonData, true, new IHttpExecuteCallback() {
			@Override
			public void callback(int resultCode, String resultJsonStr) {
				ResponseInfoBuilder.handleHttpResponse(responseInfo, resultCode, resultJsonStr);
				callback.onGetBindInfoByMobile(responseInfo);
			}
		});
	}

	/**
	 * Static and does not use getSignKey or sign. It parses the caller's JSON object text, adds
	 * appId (put overwrites an existing appId key) and posts the merged object as is.
	 */
	public static void getBindInfo(String appId, String jsonStr, final QueryMobileInfoCallBack callback){
		String url = XGInfo.getXgActivityUrl() + "/bind_mobile/query_bound";
		JSONObject jsonObject = JSON.parseObject(jsonStr);
		jsonObject.put("appId", appId);

		final ResponseInfo responseInfo = new ResponseInfo();
		HttpUtils.executeHttpPost(url, jsonObject.toJSONString(), true, new IHttpExecuteCallback() {
			@Override
			public void callback(int resultCode, String resultJsonStr) {
				ResponseInfoBuilder.handleHttpResponse(responseInfo, resultCode, resultJsonStr);
				callback.onGetBindInfo(responseInfo);
			}
		});
	}
	/**
	 * The key is reversed, hashed with SHA-256 over its UTF-8 bytes, and the 32-byte digest is
	 * rendered as hex. For example, "abc" is hashed as "cba". The same derived string serves as
	 * both the AES key and the signing key.
	 */
	private String getSignKey(String key) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		key = StringUtils.reverse(key);
		return RequestUtils.bytesToHexString(digest.digest(key.getBytes("UTF-8"))).toString();
	}

	/**
	 * Order matters: data is encrypted before xgSign runs, so the signature is computed over the
	 * ciphertext that is actually sent, not over the plain JSON.
	 */
	private void sign(RequestInfo requestInfo,String key) throws Exception{
		String signKey = getSignKey(key);
		String encodeStr = requestInfo.getData();
		encodeStr = AesUtil.encrypt(encodeStr, signKey);
		requestInfo.setData(encodeStr);
		String sign = RequestUtils.xgSign(requestInfo, "sign", signKey);
		requestInfo.setSign(sign);
	}
	////////////////////////////////////////////for testing
	 public static void main(String[] args) {
		String srcStr = "{\"serverId\": \"1\", \"uid\": \"1\"}";
		 getBindInfo("11", srcStr, null);
	}
	 
}
