/*
 * Stand-in for the vendor's helper. getSerialNumber stands for the vendor's licence server and
 * always refuses; nothing here makes or accepts a serial number.
 */
package com.lanvatia;

import android.content.Context;

import com.lanvatia.common.AiUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class AIEngineHelper {

	/**
	 * Copies an asset into the app's files, once unless overwrite is set.
	 * 
	 * @return the copy's path, null when there is no such asset
	 */
	public static String extractResourceOnce(Context context, String assetName, boolean overwrite) {
		File file = new File(context.getFilesDir(), assetName);
		if (file.exists() && !overwrite) {
			return file.getAbsolutePath();
		}
		try {
			InputStream in = context.getAssets().open(assetName);
			try {
				AiUtil.writeToFile(file, in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
		return file.getAbsolutePath();
	}

	/** The licence server: it refuses every request. */
	public static String getSerialNumber(Context context, JSONObject params) {
		return "{\"error\":\"invalid appKey, not found\"}";
	}
}
