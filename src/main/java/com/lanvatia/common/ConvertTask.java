/*
 * Writes the accumulated PCM to a temporary ".lame" file beside the WAV path through
 * AiUtil.fwrite4lame, then encodes it with Mp3Conveter. The MP3 path replaces the last four
 * characters of the WAV path, so "rec.wav" becomes "rec.mp3". Exceptions are only printed, and the
 * temporary file is deleted in every case.
 */
package com.lanvatia.common;

import com.zc.RecordDemo.Mp3Conveter;

import java.io.File;
import java.io.RandomAccessFile;

public class ConvertTask implements Runnable {

	private String wavPath;
	private byte[] totalBuffer;
	private String convertedWavPath;
	private String mp3Path;

	public ConvertTask(String wavPath, byte[] totalBuffer) {
		this.wavPath = wavPath;
		this.totalBuffer = totalBuffer;
		this.mp3Path = wavPath.substring(0, (wavPath.length()-4)) + ".mp3";
		this.convertedWavPath = wavPath + ".lame";
	}

	public void run() {
        try {
            RandomAccessFile fWav4lame = AiUtil.fopen(this.convertedWavPath);
            AiUtil.fwrite4lame(fWav4lame, totalBuffer, 0, totalBuffer.length);
            AiUtil.fclose(fWav4lame);
            Mp3Conveter.initEncoderDefault();
            Mp3Conveter.encodeFile(this.convertedWavPath, this.mp3Path);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	File lameFile = new File(this.convertedWavPath);
            if (lameFile.exists())
            	lameFile.delete();
        }
	}
}
