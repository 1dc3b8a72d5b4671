/*
 * Lets listeners skip binary WAV results: onReceiveResponseBinary does nothing, while the other
 * ISpeechEngineListener events stay abstract.
 */
package com.lanvatia.core.listeners;

import com.lanvatia.core.AiSpeechEngine;

/**
 * 语音引擎事件监听, 二进制结果默认不处理
 */
public abstract class AiSpeechEngineListener implements ISpeechEngineListener {
	@Override
	public void onReceiveResponseBinary(AiSpeechEngine engine, String recordId, byte[] wavData) {
	}
}
