/*
 * Captures mono 16-bit PCM from the default audio source on a background thread. Each read chunk
 * goes to a RecordEventCallback and, when start gets a path, is written to that file through
 * AiUtil. While a file is written the same bytes gather in a static buffer. When capture ends the
 * file is closed, that buffer is queued as a ConvertTask and a ConvertTaskManagerThread drains the
 * queue. start waits for the recorder to report recording, stop only clears the flag the loop
 * checks, and release must come last because it drops the recorder.
 */
package com.lanvatia;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.lanvatia.common.AiUtil;
import com.lanvatia.common.ConvertTask;
import com.lanvatia.common.ConvertTaskManager;
import com.lanvatia.common.ConvertTaskManagerThread;
import com.lanvatia.cordova.AIEnginePlugin;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class AIRecorder{
	private final static String TAG = AIRecorder.class.getSimpleName();
	private AudioRecord recorder = null;
	private byte[] buffer = null;
	private Thread thread = null;
	private RecordEventCallback cb = null;
	private volatile boolean running = false;
	
	/**
	 * Static, so shared by every instance; holds the current file-writing session's bytes and is
	 * set back to null once handed to a ConvertTask.
	 */
	private static volatile byte[] totalBuffer = null;

	
	public interface RecordEventCallback{
		public void onException(int code);
		public void onRecording(AIRecorder recorder, byte[] pcm, int len);
	}
	
	/**
	 * The read buffer holds INTERVAL milliseconds of audio, e.g. 16000 Hz, one channel, 16 bits
	 * and 100 ms give 3200 bytes, raised to the platform minimum when that is larger.
	 */
	public AIRecorder() {
		int size = AiUtil.FREQUENCY*AiUtil.CHANNELS*AiUtil.BITS*AiUtil.INTERVAL/1000/8;
		int minSize = AudioRecord.getMinBufferSize(AiUtil.FREQUENCY, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if(minSize > size) size = minSize;
		buffer = new byte[size];
		recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, AiUtil.FREQUENCY, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
	}

	public void setRecordEventCallback(RecordEventCallback cb) {
		this.cb = cb;
	}
	
	public void release() {
		stopAndWait();
		recorder.release();
		recorder = null;
	}
	
	public boolean isRecording() {
		return running || recorder.getState()==AudioRecord.RECORDSTATE_RECORDING;
	}

	/**
	 * Returns 0 once the recorder reports RECORDSTATE_RECORDING, -1 if the capture thread ended
	 * before that; any earlier session is told to stop first, and its capture thread, which ends
	 * within one read, is waited for.
	 */
	public int start(final String path) {
		stopAndWait();
		thread = new Thread() {
			@Override
			public void run() {
				RandomAccessFile fwav = null;
				try {
					running = true;
					recorder.startRecording();
					if(path!=null) fwav = AiUtil.fopen(path);
					
					// discard the first 100 ms of captured audio
					int lasting = AiUtil.CHANNELS*AiUtil.FREQUENCY*AiUtil.BITS*100/1000/8;
					while (lasting>0) {
						int r = buffer.length<lasting ? buffer.length : lasting;
						int len = recorder.read(buffer, 0, r);
						if(len>0) {
							lasting -= len;
						}else {
							break;
						}
					}
					if(recorder.getRecordingState()==AudioRecord.RECORDSTATE_STOPPED) {
						if(cb!=null) cb.onException(0);
					}
					do {
						// Ends the session when stop cleared the flag, the recorder stopped
						// itself, or AIEnginePlugin.nativeIsGood is false.
						if (!running || recorder.getRecordingState()==AudioRecord.RECORDSTATE_STOPPED || !AIEnginePlugin.nativeIsGood) {
							recorder.stop();
							break;
						}
						int len = recorder.read(buffer, 0, buffer.length);

						// Only while a WAV file is written, and only the len bytes read, are appended,
						// so the accumulated audio matches that file.
						if(fwav != null && len > 0 && totalBuffer == null){
							totalBuffer = Arrays.copyOf(buffer, len);
						}else if(fwav != null && len > 0){
							byte[] newBuffer = new byte[totalBuffer.length + len];
							System.arraycopy(totalBuffer, 0, newBuffer, 0, totalBuffer.length);
							System.arraycopy(buffer, 0, newBuffer, totalBuffer.length, len);
							totalBuffer = newBuffer;
						}
						// A negative read is reported and ends the capture.
						if(len<0) {
							if(cb!=null) cb.onException(0);
							break;
						}
						if( len > 0 ) {
							// The callback gets the shared buffer; only its first len bytes are
							// valid, and the next read overwrites them.
							if(cb!=null) cb.onRecording(AIRecorder.this, buffer, len);
							if(fwav!=null) AiUtil.fwrite(fwav, buffer, 0, len);
						}
					} while (running);
				} catch (IOException | IllegalStateException e) {
					e.printStackTrace();
					if(cb!=null) {
						cb.onException(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						// Clearing running here also releases the wait loop in start when capture
						// fails before recording begins.
						running = false;
						if(recorder.getRecordingState()!=AudioRecord.RECORDSTATE_STOPPED) recorder.stop();
						if(fwav!=null) {
							AiUtil.fclose(fwav);
							ConvertTaskManager.getInstance().addConvertTask(new ConvertTask(path, totalBuffer));
							new Thread(new ConvertTaskManagerThread()).start();
							totalBuffer = null;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		};
		// Set before the thread starts so the loop below waits until the recorder reports
		// recording or the thread's finally block clears the flag.
		running = true;
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
		while(running) {
			if(recorder.getRecordingState()==AudioRecord.RECORDSTATE_RECORDING) break;
			Thread.yield();
		}
		return recorder.getRecordingState()==AudioRecord.RECORDSTATE_RECORDING ? 0 : -1;
	}
	
	/**
	 * Tells any session to stop and waits for its capture thread, which ends within one read.
	 */
	private void stopAndWait() {
		stop();
		if(thread!=null) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public int stop() {
		int err = 0;
		// Only clears the flag; the capture thread stops the recorder on its next pass, so -1
		// means it was not yet stopped at this moment.
		if(running) {
			try {
				running = false;
			} catch (Exception e) {
				e.printStackTrace();
			}

			if(recorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
				err = -1;
			}
		}
		return err;
	}

	public boolean isInitialized() {
		boolean ret = false;
		if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
            ret = true;
        }else if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
        	ret = false;
        }
		return ret;
	}
}
