/*
 * Estimates loudness of 16-bit PCM as ten times log10 of the mean squared sample, from
 * little-endian bytes or from shorts.
 */
package com.lanvatia.common;

public class VolumeHelper {
	private final static String TAG = VolumeHelper.class.getCanonicalName();

	public static double getVolume(byte[] buffer, int readSize) {
		double sumVolume = 0.0;
		double avgVolume = 0.0;
		double volume = 0.0;
		// Reads the readSize bytes that were filled, as whole 16-bit samples.
		for (int i = 0; i + 1 < readSize; i += 2) {
			int v1 = buffer[i] & 0xFF; 
			int v2 = buffer[i + 1] & 0xFF; 
			int temp = v1 + (v2 << 8);

			// Maps a negative sample to its magnitude minus one: 0xFFFF (-1) becomes 0 and 0x8000
			// (-32768) becomes 32767.
			if (temp >= 0x8000) {
				temp = 0xffff - temp;
			}
			sumVolume += Math.abs(temp * temp);
		}
		// readSize / 2 is the sample count; all-silent input gives log10(0), i.e. negative
		// infinity.
		avgVolume = sumVolume / (readSize / 2);
		volume = 10 * Math.log10(avgVolume);
		return volume;
	}

	public static double getVolume(short[] buffer, int readSize) {
		double sumVolume = 0.0;
		double avgVolume = 0.0;
		double volume = 0.0;
		for (int i = 0; i < readSize; i++) {
			sumVolume += Math.abs(buffer[i] * buffer[i]);
		}
		avgVolume = sumVolume / readSize;
		volume = 10 * Math.log10(avgVolume);
		return volume;
	}
}
