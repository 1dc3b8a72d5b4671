/*
 * Cordova's launch activity: once CordovaActivity has set up in super.onCreate, it loads the
 * configured start page into the web view.
 */
package com.lanvatia.student.langyue;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// config.xml 中 content src 指定的页面
		loadUrl(launchUrl);
	}
}
