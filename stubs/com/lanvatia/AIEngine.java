/*
 * Stand-in for the vendor's native speech-evaluation engine (a device library, not rebuilt). Its
 * answers are computed from the audio fed: a 20 ms frame carries voice when its RMS is over
 * VOICE_RMS; with VAD on, each buffer fed is answered {"vad_status":1} for voice, 0 for silence
 * and 2 once voice has been followed by half a second of silence; stop answers the share of
 * frames with voice as result.overall (0 to 100), or an error when no voice was fed.
 */
package com.lanvatia;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AIEngine {
	public static final int AIENGINE_MESSAGE_TYPE_JSON = 1;
	public static final int AIENGINE_MESSAGE_TYPE_BIN = 2;

	public interface aiengine_callback {
		int run(byte[] id, int type, byte[] data, int size);
	}

	/** 20 ms of 16 kHz mono 16-bit PCM */
	private static final int FRAME_BYTES = 640;
	private static final double VOICE_RMS = 500;
	/** half a second of 16 kHz mono 16-bit PCM */
	private static final int END_SILENCE_BYTES = 16000;
	private static final int ERR_NO_VOICE = 41001;

	private static final Map<Long, Engine> engines = new HashMap<Long, Engine>();
	private static long nextHandle = 1;

	private static class Engine {
		boolean vadEnabled;
		Session session;
	}

	private static class Session {
		String recordId;
		aiengine_callback callback;
		boolean vad;
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		boolean voiceHeard;
		int silenceBytes;
	}

	/** @return a handle, 0 when the resource folder of a core in cfg's "native" is missing */
	public static synchronized long aiengine_new(String cfg, Context context) {
		try {
			JSONObject config = new JSONObject(cfg);
			JSONObject cores = config.getJSONObject("native");
			Iterator<String> names = cores.keys();
			if (!names.hasNext()) {
				return 0;
			}
			while (names.hasNext()) {
				if (!new File(cores.getJSONObject(names.next()).getString("resDirPath")).isDirectory()) {
					return 0;
				}
			}
			Engine engine = new Engine();
			JSONObject vad = config.optJSONObject("vad");
			engine.vadEnabled = vad != null && vad.optInt("enable") == 1;
			engines.put(nextHandle, engine);
			return nextHandle++;
		} catch (JSONException e) {
			return 0;
		}
	}

	public static synchronized int aiengine_delete(long handle) {
		return engines.remove(handle) == null ? -1 : 0;
	}

	public static synchronized int aiengine_start(long handle, String params, byte[] id, aiengine_callback callback,
			Context context) {
		Engine engine = engines.get(handle);
		if (engine == null) {
			return -1;
		}
		Session session = new Session();
		session.recordId = UUID.randomUUID().toString().replace("-", "");
		session.callback = callback;
		try {
			JSONObject vad = new JSONObject(params).optJSONObject("vad");
			session.vad = engine.vadEnabled && vad != null && vad.optInt("vadEnable") == 1;
		} catch (JSONException e) {
			return -1;
		}
		byte[] recordId = session.recordId.getBytes();
		System.arraycopy(recordId, 0, id, 0, Math.min(recordId.length, id.length));
		engine.session = session;
		return 0;
	}

	public static synchronized int aiengine_feed(long handle, byte[] data, int size) {
		Session session = engines.containsKey(handle) ? engines.get(handle).session : null;
		if (session == null) {
			return -1;
		}
		session.pcm.write(data, 0, size);
		if (session.vad) {
			int status;
			if (voicedFrames(data, size) > 0) {
				session.voiceHeard = true;
				session.silenceBytes = 0;
				status = 1;
			} else {
				session.silenceBytes += size;
				status = session.voiceHeard && session.silenceBytes >= END_SILENCE_BYTES ? 2 : 0;
			}
			answer(session, "{\"vad_status\":" + status + "}");
		}
		return 0;
	}

	public static synchronized int aiengine_stop(long handle) {
		Session session = engines.containsKey(handle) ? engines.get(handle).session : null;
		if (session == null) {
			return -1;
		}
		engines.get(handle).session = null;
		byte[] pcm = session.pcm.toByteArray();
		int frames = pcm.length / FRAME_BYTES;
		int voiced = voicedFrames(pcm, pcm.length);
		try {
			JSONObject response = new JSONObject().put("recordId", session.recordId);
			if (voiced == 0) {
				response.put("errId", ERR_NO_VOICE).put("error", "no voice in the audio fed");
			} else {
				response.put("result", new JSONObject().put("overall", Math.round(100f * voiced / frames)));
			}
			answer(session, response.toString());
		} catch (JSONException e) {
			return -1;
		}
		return 0;
	}

	public static synchronized int aiengine_cancel(long handle) {
		if (engines.containsKey(handle)) {
			engines.get(handle).session = null;
		}
		return 0;
	}

	/** Writes a stable id of this device. */
	public static int aiengine_get_device_id(byte[] id, Context context) {
		byte[] deviceId = UUID.nameUUIDFromBytes(Build.FINGERPRINT.getBytes()).toString().replace("-", "").getBytes();
		System.arraycopy(deviceId, 0, id, 0, Math.min(deviceId.length, id.length));
		return 0;
	}

	/** No option is served here: answers -1 and leaves data as it is. */
	public static int aiengine_opt(long handle, int opt, byte[] data, int size) {
		return -1;
	}

	private static int voicedFrames(byte[] pcm, int size) {
		int voiced = 0;
		for (int frame = 0; frame + FRAME_BYTES <= size; frame += FRAME_BYTES) {
			double sum = 0;
			for (int i = frame; i < frame + FRAME_BYTES; i += 2) {
				int sample = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
				sum += sample * sample;
			}
			if (Math.sqrt(sum / (FRAME_BYTES / 2)) > VOICE_RMS) {
				voiced++;
			}
		}
		return voiced;
	}

	private static void answer(Session session, String json) {
		byte[] data = json.getBytes();
		session.callback.run(session.recordId.getBytes(), AIENGINE_MESSAGE_TYPE_JSON, data, data.length);
	}
}
