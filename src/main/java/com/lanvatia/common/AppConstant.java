package com.lanvatia.common;

public class AppConstant
{
	/**
	 * Placeholder credentials for the evaluation platform.
	 */
	public static final String VOICE_EVALUATE_APP_KEY = "YOUR_APP_KEY";                  /* 测评平台应用秘钥信息 */
	public static final String VOICE_EVALUATE_APP_SECRET_KEY = "YOUR_APP_SECRET_KEY"; 
}
