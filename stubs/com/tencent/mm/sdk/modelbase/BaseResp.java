/*
 * Stand-in for WeChat's SDK (billing, not rebuilt): the WeChat app's answer. errCode 0 is success,
 * -2 cancelled.
 */
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
	public int errCode;
}
