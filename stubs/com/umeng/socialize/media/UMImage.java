/*
 * Stand-in for the social-share library's image, which no registry serves: the image's bytes.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
	private final byte[] bytes;

	public UMImage(Context context, byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
