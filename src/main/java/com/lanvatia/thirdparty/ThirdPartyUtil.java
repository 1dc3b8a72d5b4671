/*
 * Looks up the Umeng social service by a single fixed descriptor, so ShareManager and other
 * callers configure the same service.
 */
package com.lanvatia.thirdparty;

import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

public class ThirdPartyUtil {
	/** 分享服务的描述符 */
	private static final String SHARE_DESCRIPTOR = "com.umeng.share";

	/** 友盟分享服务, 每次返回同一个 */
	public static UMSocialService createSocialService() {
		return UMServiceFactory.getUMSocialService(SHARE_DESCRIPTOR);
	}
}
