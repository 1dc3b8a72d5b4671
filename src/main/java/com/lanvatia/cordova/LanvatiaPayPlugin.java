/*
 * Bridges a JavaScript "pay" call to Alipay or WeChat Pay and reports the outcome through a
 * Cordova callback. execute stores the callback in cb_pay, pay checks the first argument object
 * for a non-empty platformType and payInfo, and payTo dispatches on the platform name. The Alipay
 * path runs PayTask on a new thread and answers on the callback captured when the call started.
 * The WeChat path only sends the request; the result arrives later as a broadcast, whose errCode
 * is mapped to "9000", "6001" or "4000" on whatever cb_pay holds at that moment. The receiver is
 * registered in initialize and unregistered in onDestroy.
 */
package com.lanvatia.cordova;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.lanvatia.pay.PayUtil;
import com.lanvatia.pay.entity.PayResult;
import com.tencent.mm.sdk.modelpay.PayReq;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付插件
 */
public class LanvatiaPayPlugin extends CordovaPlugin{
	
	private static final String TAG = LanvatiaPayPlugin.class.getName();
	
	private static final String PAY = "pay";
	/** 支付宝 */
	public static final String PLATFORM_ALIPAY = "alipay";
	/** 微信 */
	public static final String PLATFORM_WEIXIN = "weixin";
	
	/** js回调通道 */
	private CallbackContext cb_pay;
	
	private IntentFilter intentFilter;
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext cb) throws JSONException {
		super.execute(action, args, cb);
		// Any other action returns false, which Cordova reports to JavaScript as an unknown
		// action.
		if(action.equals(PAY)){
			// 支付
			cb_pay = cb;
			// cb_pay is replaced on every call. The error paths and the WeChat broadcast read the
			// field when they run, so a newer pay call also receives an earlier outstanding WeChat
			// result.
			pay(args);
		} else {
			return false;
		}
		return true;
	}
	
	/** 支付 */
	private void pay(JSONArray args){
		try {
			// getJSONObject(0) throws JSONException when the array is empty or its first element
			// is not an object; the catch below reports that as missing parameters.
			if (args != null && args.getJSONObject(0) != null) {
				final JSONObject obj = args.getJSONObject(0);
				// isNull is true both for an absent key and for JSON null, so both fields must
				// exist and be non-empty; for example, {"platformType":"alipay","payInfo":""} is
				// rejected.
				if (!obj.isNull("platformType") && !TextUtils.isEmpty(obj.getString("platformType"))
					&& !obj.isNull("payInfo") && !TextUtils.isEmpty(obj.getString("payInfo"))) {
					String platformType = obj.optString("platformType");
					String payInfo = obj.optString("payInfo");
					payTo(platformType, payInfo);
				} else {
					cb_pay.error("缺少必要参数");
				}
			} else {
				cb_pay.error("缺少必要参数");
			}
		} catch (Exception e) {
			e.printStackTrace();
			cb_pay.error("缺少必要参数");
		}
	}
	
	/** 支付至指定支付平台 */
	private void payTo(String platformType, String payInfo){
		// The match is exact and case-sensitive, so "Alipay" takes the unsupported branch.
		if(platformType.equals(LanvatiaPayPlugin.PLATFORM_ALIPAY)){
			payToAli(payInfo);
		} else if(platformType.equals(LanvatiaPayPlugin.PLATFORM_WEIXIN)){
			payToWeixin(payInfo);
		} else {
			cb_pay.error("不支持的支付平台：" + platformType);
		}
	}
	
	/** 支付宝支付 */
	private void payToAli(final String payInfo){
		// 本次支付的回调，后来的支付请求不会覆盖它
		final CallbackContext cb = cb_pay;
		// PayTask.pay blocks until the Alipay flow returns, so it runs on its own thread and
		// execute returns true before any result exists.
		Runnable payRunnable= new Runnable() {  
        	@Override  
        	public void run() {
        		PayTask alipay = new PayTask(cordova.getActivity());
        		// 调用支付接口，获取支付结果
        		String result = alipay.pay(payInfo,true);
        		PayResult payResult = new PayResult(result);
				// 支付宝返回此次支付结果及加签
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					// Both 9000 and 8000 resolve as success and carry the raw code, so JavaScript
					// must compare the value to tell a confirmed payment from a pending one.
					cb.success(resultStatus);
				} else if (TextUtils.equals(resultStatus, "8000")) {
					// 支付结果确认中
					cb.success(resultStatus);
				} else {
					// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
					cb.error(resultStatus);
				}
        	} 
		};
		// 异步调用
		Thread payThread = new Thread(payRunnable);  
		payThread.start();
	}
	
	/** 微信支付 */
	private void payToWeixin(String payInfo){
		try {
			// payInfo must be a JSON object string with all seven keys read below; if any key is
			// missing, JSONException reports "4000" and nothing is sent.
			JSONObject json = new JSONObject(payInfo);
			PayReq req = new PayReq();
			req.appId = json.getString("appid");
			req.partnerId = json.getString("partnerid");
			req.prepayId = json.getString("prepayid");
			req.nonceStr = json.getString("noncestr");
			req.timeStamp = json.getString("timestamp");
			req.packageValue = json.getString("package");
			req.sign = json.getString("sign");

			// sendReq returns at once; the outcome comes back only through the broadcast handled
			// by broadcastReceiver.
			PayUtil.createPayService(cordova.getActivity()).sendReq(req);
        } catch (JSONException e) {
        	e.printStackTrace();
			cb_pay.error("4000");
        }
	}
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		intentFilter = new IntentFilter();
		intentFilter.addAction("com.lanvatia.pay.wechatPayCallback");
		//注册广播
		if(broadcastReceiver != null)
			cordova.getActivity().registerReceiver(broadcastReceiver, intentFilter);
	}
	
	@Override
	public void onPause(boolean multitasking) {
		super.onPause(multitasking);
	}
	
	@Override
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		//反注册广播
		if(broadcastReceiver != null)
			cordova.getActivity().unregisterReceiver(broadcastReceiver);
	}
	
	/**
	 *  广播接收器
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast that arrives before any pay call is ignored.
			if(cb_pay != null){
				// An intent without errCode yields -1 and so falls into the "4000" failure branch.
				int errCode = intent.getIntExtra("errCode", -1);
				if(errCode == 0)
					cb_pay.success("9000");// 成功
				else if(errCode == -2)
					cb_pay.error("6001");// 用户取消
				else
					cb_pay.error("4000");// 失败
			}
		}
	};
	
}
