/*
 * Sets the title, text and image for one platform on the Umeng social service that ThirdPartyUtil
 * looks up. An empty or null imgBase64 clears the image; otherwise the image is decoded from
 * base64 with Base64.DEFAULT.
 */
package com.lanvatia.thirdparty;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;

public class ShareManager {

	/**
	 * 设置分享至指定平台的标题、文字和图片
	 * 
	 * @param imgBase64 base64 编码的图片, 不含头部信息
	 */
	public static void share(Activity activity, SHARE_MEDIA platform, String title, String content,
			String imgBase64) {
		UMSocialService service = ThirdPartyUtil.createSocialService();
		service.setShareTitle(platform, title);
		service.setShareContent(platform, content);
		service.setShareImage(platform, TextUtils.isEmpty(imgBase64) ? null
				: new UMImage(activity, Base64.decode(imgBase64, Base64.DEFAULT)));
	}
}
