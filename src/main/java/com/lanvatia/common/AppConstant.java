/*
 * Static string constants: the evaluation platform's app key and secret, and a WeChat open
 * platform app ID.
 */
package com.lanvatia.common;

public class AppConstant
{
	public static final String VOICE_EVALUATE_APP_KEY = "YOUR_APP_KEY";                  /* 测评平台应用秘钥信息 */
	public static final String VOICE_EVALUATE_APP_SECRET_KEY = "YOUR_APP_SECRET_KEY"; 
	/** 微信开放平台应用ID */
	public static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";
}
