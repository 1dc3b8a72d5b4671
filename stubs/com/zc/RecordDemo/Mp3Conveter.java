/*
 * Stand-in for the LAME wrapper (native code): hands on to jump3r, LAME ported to Java, which
 * encodes for real.
 */
package com.zc.RecordDemo;

import de.sciss.jump3r.Main;

import java.io.IOException;

public class Mp3Conveter {
	private static String[] options = new String[0];

	/** LAME's default settings, quietly: the input is the recorder's 16 kHz mono WAV. */
	public static void initEncoderDefault() {
		options = new String[] { "--quiet", "--noreplaygain" };
	}

	public static void encodeFile(String wavPath, String mp3Path) throws IOException {
		String[] args = new String[options.length + 2];
		System.arraycopy(options, 0, args, 0, options.length);
		args[options.length] = wavPath;
		args[options.length + 1] = mp3Path;
		new Main().run(args);
	}
}
