package com.lanvatia.core.listeners;

import com.lanvatia.core.AiQEngine;

/**
 * 引擎事件监听
 */
public interface IQEngineListener {
	/** 收到 vad 结果 */
	public void onReceiveVadJson(AiQEngine engine, String recordId, String vadJson);

	/** 收到测评结果 */
	public void onReceiveResponseJson(AiQEngine engine, String recordId, String responseJson);

	/** 收到二进制结果 */
	public void onReceiveResponseBinary(AiQEngine engine, String recordId, byte[] wavData);
}
