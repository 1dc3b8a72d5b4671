/*
 * Stand-in for the social-share library's entity, which no registry serves: what is shared to one
 * platform.
 */
package com.umeng.socialize.bean;

import com.umeng.socialize.media.UMImage;

public class SocializeEntity {
	public String title;
	public String content;
	public UMImage image;
}
