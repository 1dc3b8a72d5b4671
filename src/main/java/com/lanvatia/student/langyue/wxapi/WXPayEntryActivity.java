/*
 * WeChat returns here after a payment: onCreate hands the launching intent to the WeChat API,
 * which calls back onResp. onResp broadcasts the result's errCode under the action
 * com.lanvatia.pay.wechatPayCallback and then finishes the activity; onReq ignores requests.
 */
package com.lanvatia.student.langyue.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanvatia.pay.PayUtil;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * 微信支付完成后回到的页面, 把支付结果广播给支付插件
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PayUtil.createPayService(this).handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Intent intent = new Intent("com.lanvatia.pay.wechatPayCallback");
		intent.putExtra("errCode", resp.errCode);
		sendBroadcast(intent);
		finish();
	}
}
