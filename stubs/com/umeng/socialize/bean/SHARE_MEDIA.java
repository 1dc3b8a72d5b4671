/*
 * Stand-in for the social-share library's platform list, which no registry serves: only the
 * platforms that UmengAnalyticsPlugin offers.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	QQ, QZONE, WEIXIN, WEIXIN_CIRCLE
}
