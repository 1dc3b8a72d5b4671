package com.lanvatia.core.listeners;

import com.lanvatia.core.AiQRecorder;

/**
 * 录音机事件监听
 */
public interface IQRecorderListener {
	/** 录到一段音频, 用于推送给引擎 */
	public void onPerformRecording(AiQRecorder recorder, byte[] buffer, int size);

	/** 录音中, volume 为 0 到 1 的音量 */
	public void onRecording(AiQRecorder recorder, float timePassed, double volume);

	/** 录音结束, reason 见 AiConstants.STOPTYPE_* */
	public void onFinishRecording(AiQRecorder recorder, int reason);

	/** 回放结束, reason 见 AiConstants.STOPTYPE_* */
	public void onFinishReplaying(AiQRecorder recorder, int reason);

	/** 录音异常 */
	public void onException(int code);
}
