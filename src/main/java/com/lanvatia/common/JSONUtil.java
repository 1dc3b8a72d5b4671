/*
 * Wraps org.json reads and writes so callers need no try block: a missing key reads as null, and a
 * failed put is only logged.
 */
package com.lanvatia.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 不抛出异常的 JSON 读写
 */
public class JSONUtil {

	/** 读取字符串, 不存在时为 null */
	public static String getStringQuietly(JSONObject obj, String key) {
		return obj.optString(key, null);
	}

	/** 写入, 失败时忽略 */
	public static void putQuietly(JSONObject obj, String key, Object value) {
		try {
			obj.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
