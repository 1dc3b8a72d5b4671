/*
 * Callbacks a speech engine uses to report recording time and volume, the end of recording or
 * replay with a reason code, record errors, and VAD, JSON and binary WAV results tagged with their
 * record id.
 */
package com.lanvatia.core.listeners;

import com.lanvatia.core.AiSpeechEngine;

/**
 * 语音引擎事件监听
 */
public interface ISpeechEngineListener {
	public void onRecording(AiSpeechEngine engine, float duration, double volume);

	public void onFinishRecording(AiSpeechEngine engine, int reason);

	public void onFinishReplaying(AiSpeechEngine engine, int reason);

	public void onRecordException(int errId);

	public void onReceiveVadJson(AiSpeechEngine engine, String recordId, String vadJson);

	public void onReceiveResponseJson(AiSpeechEngine engine, String recordId, String json);

	public void onReceiveResponseBinary(AiSpeechEngine engine, String recordId, byte[] wavData);
}
