/*
 * Stand-in for the social-share library's configuration, which no registry serves: only the toast
 * switch that the plugin turns off.
 */
package com.umeng.socialize.bean;

public class SocializeConfig {
	private boolean showToast = true;

	public void closeToast() {
		showToast = false;
	}
}
