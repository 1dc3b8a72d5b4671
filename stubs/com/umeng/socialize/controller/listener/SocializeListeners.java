/*
 * Stand-in for the social-share library's listeners, which no registry serves: only the share
 * listener.
 */
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

public class SocializeListeners {
	public interface SnsPostListener {
		void onStart();

		/** eCode 200 is success */
		void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity);
	}
}
