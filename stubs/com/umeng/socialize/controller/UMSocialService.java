/*
 * Stand-in for the social-share library's service, which no registry serves. postShare stands for
 * the platform's app: it shares what it was given for that platform and answers 200, or -1 when it
 * holds nothing for that platform.
 */
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;

import java.util.EnumMap;
import java.util.Map;

public class UMSocialService {
	private final SocializeConfig config = new SocializeConfig();
	private final Map<SHARE_MEDIA, SocializeEntity> entities = new EnumMap<SHARE_MEDIA, SocializeEntity>(SHARE_MEDIA.class);

	public SocializeConfig getConfig() {
		return config;
	}

	public void setShareTitle(SHARE_MEDIA platform, String title) {
		getShareEntity(platform).title = title;
	}

	public void setShareContent(SHARE_MEDIA platform, String content) {
		getShareEntity(platform).content = content;
	}

	public void setShareImage(SHARE_MEDIA platform, UMImage image) {
		getShareEntity(platform).image = image;
	}

	/** What this service holds for the platform. */
	public synchronized SocializeEntity getShareEntity(SHARE_MEDIA platform) {
		SocializeEntity entity = entities.get(platform);
		if (entity == null) {
			entity = new SocializeEntity();
			entities.put(platform, entity);
		}
		return entity;
	}

	public void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
		listener.onStart();
		SocializeEntity entity = getShareEntity(platform);
		boolean empty = isEmpty(entity.title) && isEmpty(entity.content) && entity.image == null;
		listener.onComplete(platform, empty ? -1 : 200, entity);
	}

	private static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}
}
