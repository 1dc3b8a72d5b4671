/*
 * Builds a WeChat API handle bound to AppConstant.WEIXIN_APP_ID; WXPayEntryActivity uses it to
 * read payment results.
 */
package com.lanvatia.pay;

import android.content.Context;

import com.lanvatia.common.AppConstant;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class PayUtil {

	/** 微信支付接口 */
	public static IWXAPI createPayService(Context context) {
		return WXAPIFactory.createWXAPI(context, AppConstant.WEIXIN_APP_ID);
	}
}
