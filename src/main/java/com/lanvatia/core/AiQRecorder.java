/*
 * Records audio through AIRecorder, plays recordings back with a MediaPlayer, and reports both to
 * an IQRecorderListener. start remembers the file path and, on success, the start time and
 * optional maximum duration. Each captured chunk goes to the listener with elapsed seconds and a
 * volume clamped to 0–1, and recording stops automatically once the limit is reached. The
 * listener's finish callbacks are tagged with the AiConstants stop types: manual, automatic or
 * reset. startReplay reuses the last path, optionally swapping in another record id as the file
 * name.
 */
package com.lanvatia.core;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanvatia.AIRecorder;
import com.lanvatia.common.VolumeHelper;
import com.lanvatia.core.listeners.IQRecorderListener;

import java.io.IOException;

/**
 * 
 * 录音机
 */
public class AiQRecorder {
	/** 启动引擎时的录音事件监听 */
	private IQRecorderListener listener = null;

	private AIRecorder recorder = null;

	private MediaPlayer player = null;

	private Handler mainHandler = null;
	/** 录音最大时长 */
	private float recordDuration = 0;
	/** 录音开始时间点 */
	private double recordStartTime = 0;
	/** 录音文件存储路径 */
	private String recordFilePath = null;

	public AiQRecorder() {
		recorder = new AIRecorder();
		// The callback is attached before any start, so every chunk of the first recording reaches
		// the listener.
		recorder.setRecordEventCallback(recordEventCallback);

		player = new MediaPlayer();

		mainHandler = new Handler(Looper.getMainLooper());
	}

	private double convertVolume(double volume) {
		// Scales by 85 and clamps to [0,1]: 42.5 gives 0.5, 100 gives 1, and -3 gives 0.
		volume = volume / 85;
		if (volume < 0)
			volume = 0;
		else if (volume > 1)
			volume = 1;
		return volume;
	}

	public void release() {
		player.release();
		// player is null afterwards, so no replay method may be called on this instance again.
		player = null;

		recorder.release();
	}

	/**
	 * 注册录音事件监听
	 * 
	 * @see IQRecorderListener
	 */
	public void setAiQRecorderListener(IQRecorderListener l) {
		this.listener = l;
	}

	/**
	 * 开始录音 (无录音时长限制)
	 * 
	 * @param path
	 *            录音文件存储路径
	 */
	public int start(String path) {
		// A duration of 0 means no limit, because the auto-stop check requires recordDuration > 0.
		return start(path, 0);
	}

	/**
	 * 开始录音
	 * 
	 * @param path
	 *            录音文件存储路径
	 * @param maximumRecordDuration
	 *            最大录音时长
	 */
	public int start(String path, float maximumRecordDuration) {
		recordFilePath = path;
		int rv = recorder.start(recordFilePath);
		// On failure, the previous duration and start time are kept and the recorder's code is
		// returned unchanged.
		if (rv == 0) {
			recordDuration = maximumRecordDuration;
			recordStartTime = (System.currentTimeMillis() / 1000.0);
		}
		return rv;
	}

	/**
	 * 手动停止录音
	 */
	public int stop() {
		return stop(AiConstants.STOPTYPE_MANUAL);
	}

	/**
	 * 停止录音
	 * 
	 * @param type
	 *            类型
	 */
	public int stop(int type) {
		int rv = 0;
		// The listener is told only when a recording was active; a second stop returns 0 and sends
		// no callback.
		if (recorder.isRecording()) {
			rv = recorder.stop();
			if (listener != null)
				listener.onFinishRecording(this, type);
		}
		return rv;
	}

	/**
	 * 开始回放
	 */
	public void startReplay(String recordId) {
		// The player is reset first so it accepts a new data source. With an empty recordFilePath
		// nothing plays and the listener is not told.
		player.reset();
		if (!TextUtils.isEmpty(recordFilePath)) {
			try {
				if (TextUtils.isEmpty(recordId)) {
					player.setDataSource(recordFilePath);
				} else {
					// Swaps a hex-named file for recordId: "/rec/ab12.wav" with "ff00" becomes
					// "/rec/ff00.wav".
					player.setDataSource(recordFilePath.replaceAll(
							"[a-fA-F0-9]+.wav", recordId + ".wav"));
				}
				player.setOnCompletionListener(playerListener);
				player.prepare();
				player.start();
			} catch (IllegalArgumentException e) {
				// Failures are reported as an automatic finish, so the listener still sees replay
				// end.
				disposeException();
				e.printStackTrace();
			} catch (SecurityException e) {
				disposeException();
				e.printStackTrace();
			} catch (IllegalStateException e) {
				disposeException();
				e.printStackTrace();
			} catch (IOException e) {
				disposeException();
				e.printStackTrace();
			}
		}
	}

	/**
	 * 异常处理
	 */
	private void disposeException() {
		if (listener != null) {
			listener.onFinishReplaying(this, AiConstants.STOPTYPE_AUTO);
		}
	}

	/**
	 * 手动停止回放
	 */
	public void stopReplay() {
		stopReplay(AiConstants.STOPTYPE_MANUAL);
	}

	/**
	 * 停止回放
	 * 
	 * @param type
	 *            类型
	 */
	private void stopReplay(int type) {
		// When nothing is playing, there is no stop and no notification.
		if (player.isPlaying()) {
			player.stop();

			if (listener != null) {
				listener.onFinishReplaying(this, type);
			}
		}
	}

	/**
	 * 获取MediaPlayer
	 */
	public MediaPlayer getMediaPlayer() {
		return player;
	}

	/**
	 * 重置录音机状态,包括停止录音或播放的状态
	 */
	public void reset() {
		// Reset reports STOPTYPE_RESET for both an active recording and an active replay.
		if (recorder.isRecording())
			stop(AiConstants.STOPTYPE_RESET);
		stopReplay(AiConstants.STOPTYPE_RESET);
	}

	/**
	 * 是否录音中
	 */
	public boolean isRecording() {
		return recorder.isRecording();
	}

	/**
	 * 是否回放中
	 */
	public boolean isReplaying() {
		return player.isPlaying();
	}

	/**
	 * 录音机是否成功初始化
	 */
	public boolean isInitialized() {
		return recorder.isInitialized();
	}

	private MediaPlayer.OnCompletionListener playerListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			if (listener != null) {
				listener.onFinishReplaying(AiQRecorder.this,
						AiConstants.STOPTYPE_AUTO);
			}
		}
	};

	private AIRecorder.RecordEventCallback recordEventCallback = new AIRecorder.RecordEventCallback() {
		@Override
		public void onRecording(AIRecorder r, byte[] data, int size) {
			if (r.isRecording() && listener != null) {
				// Elapsed seconds since start: started at 100.0 s, a chunk at 103.25 s gives 3.25.
				final float sectionTime = (float) (System.currentTimeMillis() / 1000.0 - recordStartTime);
				listener.onPerformRecording(AiQRecorder.this, data, size);
				listener.onRecording(AiQRecorder.this, sectionTime,
						convertVolume(VolumeHelper.getVolume(data, size)));
				// With a limit of 10, the first chunk at or after 10 s calls stop with
				// STOPTYPE_AUTO, which also fires onFinishRecording.
				if (recordDuration > 0 && sectionTime >= recordDuration)
					stop(AiConstants.STOPTYPE_AUTO);
			}
		}

		@Override
		public void onException(int code) {
			if (listener != null) {
				listener.onException(code);
			}
		}
	};

}
