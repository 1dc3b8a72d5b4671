/*
 * Writes 16 kHz mono 16-bit PCM WAV files in a fixed order: fopen truncates the file and writes a
 * 44-byte header with both sizes zero, fwrite or fwrite4lame append raw samples, and fclose fills
 * in the sizes from the final length and closes the file. It also unpacks an asset zip, plays
 * short raw sounds, and writes text or a stream to a file.
 */
package com.lanvatia.common;

import android.content.Context;
import android.media.MediaPlayer;

import com.lanvatia.student.langyue.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AiUtil {
	/** 采样率 */
	public static final int FREQUENCY = 16000;
	/** 声道数 */
	public static final int CHANNELS = 1;
	/** 采样位数 */
	public static final int BITS = 16;
	/** 每次读取录音的时长, 毫秒 */
	public static final int INTERVAL = 100;

	private static final int HEADER_SIZE = 44;

	/**
	 * 新建 wav 文件并写入文件头, 长度在 fclose 时填写
	 */
	public static RandomAccessFile fopen(String path) throws IOException {
		RandomAccessFile file = new RandomAccessFile(path, "rw");
		// Truncating drops an older file's bytes, which would otherwise follow the new header and
		// be counted as audio by fclose.
		file.setLength(0);
		file.writeBytes("RIFF");
		file.writeInt(0);
		file.writeBytes("WAVEfmt ");
		// RandomAccessFile writes big-endian but WAV fields are little-endian, hence reverseBytes;
		// 16 is the fmt chunk length and 1 the PCM format.
		file.writeInt(Integer.reverseBytes(16));
		file.writeShort(Short.reverseBytes((short) 1));
		file.writeShort(Short.reverseBytes((short) CHANNELS));
		file.writeInt(Integer.reverseBytes(FREQUENCY));
		// Byte rate is 16000 × 1 × 16 / 8 = 32000 per second, then block align is 1 × 16 / 8 = 2
		// bytes per sample.
		file.writeInt(Integer.reverseBytes(FREQUENCY * CHANNELS * BITS / 8));
		file.writeShort(Short.reverseBytes((short) (CHANNELS * BITS / 8)));
		file.writeShort(Short.reverseBytes((short) BITS));
		file.writeBytes("data");
		file.writeInt(0);
		return file;
	}

	public static void fwrite(RandomAccessFile file, byte[] data, int offset, int len) throws IOException {
		file.write(data, offset, len);
	}

	/** 写入编码器(lame)的输入文件 */
	public static void fwrite4lame(RandomAccessFile file, byte[] data, int offset, int len) throws IOException {
		fwrite(file, data, offset, len);
	}

	/**
	 * 填写文件头中的长度并关闭文件
	 */
	public static void fclose(RandomAccessFile file) throws IOException {
		// Example: one second of audio gives a 32044-byte file, so 32036 goes at offset 4 and
		// 32000 at offset 40.
		int size = (int) file.length();
		file.seek(4);
		file.writeInt(Integer.reverseBytes(size - 8));
		file.seek(HEADER_SIZE - 4);
		file.writeInt(Integer.reverseBytes(size - HEADER_SIZE));
		file.close();
	}

	/**
	 * 解压 assets 中的 zip 到应用文件目录下的同名目录
	 * 
	 * @return 解压目录, 资源不存在时为 null
	 */
	public static File unzipFile(Context context, String assetName) {
		// Only a trailing .zip is removed, so "a.zip" unpacks into files/a.
		File dir = new File(context.getFilesDir(), assetName.replaceAll("\\.zip$", ""));
		try {
			ZipInputStream zip = new ZipInputStream(context.getAssets().open(assetName));
			try {
				ZipEntry entry;
				while ((entry = zip.getNextEntry()) != null) {
					File file = new File(dir, entry.getName());
					if (entry.isDirectory()) {
						file.mkdirs();
					} else {
						// Parents are made here because an archive need not list directory entries
						// before the files inside them.
						file.getParentFile().mkdirs();
						writeToFile(file, zip);
					}
				}
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Any read or write failure returns null, and entries already written stay on disk.
			return null;
		}
		return dir;
	}

	public static void recordStartSound(Context context) {
		playSound(context, R.raw.recordstart);
	}

	public static void recordFinishSound(Context context) {
		playSound(context, R.raw.recordfinish);
	}

	private static void playSound(Context context, int resId) {
		MediaPlayer player = MediaPlayer.create(context, resId);
		// create returns null when the sound cannot be prepared; then nothing plays.
		if (player == null) {
			return;
		}
		// No reference is kept, so the player releases itself once playback ends.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
	}

	public static void writeToFile(String path, String text) {
		try {
			OutputStream out = new FileOutputStream(path);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 写入输入流的剩余内容, 不关闭输入流 */
	public static void writeToFile(File file, InputStream in) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int len;
			// On a ZipInputStream, read stops at the end of the current entry, so each call copies
			// just one entry.
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
		} finally {
			out.close();
		}
	}

	public static File externalFilesDir(Context context) {
		return context.getExternalFilesDir(null);
	}
}
