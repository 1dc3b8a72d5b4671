/*
 * Stand-in for WeChat's SDK (billing, not rebuilt): a request to the WeChat app.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
