/*
 * Wraps native AIEngine handles for speech scoring, one per core type, and routes native results
 * to a listener on the main thread. The constructor builds each engine in coreList by writing that
 * core's resource directory and VAD speechLowSeek into the shared cfg, and stores the returned
 * handle under its core type. Callers pick a core with setCurrentEngine, then call start, feed
 * audio with perform, and end with stop or reset, all on the handle for currentEngine. Native
 * callbacks enter through aiengineCallback and are posted to the main looper, where they are split
 * into VAD and ordinary responses.
 */
package com.lanvatia.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanvatia.AIEngine;
import com.lanvatia.core.listeners.IQEngineListener;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 引擎类
 * <p>
 * SDK内部可使用三种引擎:单词、普通句子、无文本测评,默认使用的是单词引擎
 */
public class AiQEngine {
	/** 单词模式 */
	private static final String WORD = "en.word.score";
	/** 句子模式 */
	private static final String SENT = "en.sent.score";
	/** 无文本测评模式 */
	private static final String PRED = "en.pred.exam";

	/** 当前使用的引擎 */
	private String currentEngine = WORD;

	private Context c;

	private boolean isRunning = false;

	private IQEngineListener listener;

	/**
	 * Maps core type to native handle; a missing entry or 0 means no engine for that type.
	 */
	private Map<String, Long> engines = new HashMap<String, Long>();

	private boolean vadEnable;

	/**
	 * Resource subdirectories relative to resourceDir. Every coreType in coreList must be one of
	 * these three keys, because its path is looked up here.
	 */
	private Map<String, String> coreResPaths = new HashMap<String, String>();

	private Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * 构造函数,用于创建引擎
	 */
	public AiQEngine(Context c, File resourceDir, JSONObject cfg,
			JSONArray coreList) {
		this.c = c;
		coreResPaths.put(WORD, "bin/eng.wrd.g4.P3.0.4");
		coreResPaths.put(SENT, "bin/eng.snt.g4.P3.0.6");
		coreResPaths.put(PRED, "bin/eng.pred.aux.P3.V4.11");

		// res is reused for every core. Overwriting resDirPath is harmless, because cfg.toString()
		// serializes the current values before the next iteration changes them.
		JSONObject res = new JSONObject();
		// 依次创建列表中的各个引擎
		for (int i = 0; i < coreList.length(); i++) {
			try {
				JSONObject nativeObject = new JSONObject();
				JSONObject object = coreList.getJSONObject(i);
				// Each entry needs coreType and speechLowSeek, and cfg needs a "vad" object;
				// otherwise JSONException skips the entry and creates no engine for it.
				String coreType = object.getString("coreType");
				int speechLowSeek = object.getInt("speechLowSeek");
				// When the loop ends, currentEngine is the last listed core type, even if creating
				// that engine failed.
				currentEngine = coreType;
				res.put("resDirPath", new File(resourceDir, coreResPaths
						.get(coreType)).getAbsolutePath());
				nativeObject.put(coreType, res);
				cfg.put("native", nativeObject);
				cfg.getJSONObject("vad").put("speechLowSeek", speechLowSeek);
				engines.put(coreType, AIEngine.aiengine_new(cfg.toString(), c));
				// Type and seek are concatenated without a separator: ("en.word.score",2) then
				// ("en.sent.score",3) give "en.word.score2en.sent.score3".
				currentEngines += coreType + speechLowSeek;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Field initializers run before the constructor body, so this is "" before the loop appends to
	 * it, even though it is declared below.
	 */
	private String currentEngines = "";

	public String getCurrentEngines() {
		return currentEngines;
	}

	/**
	 * 设置当前正在使用的引擎
	 */
	public void setCurrentEngine(String currentEngine) {
		// Not validated; with an unknown type, getEngine returns 0 and isInitialized returns
		// false.
		this.currentEngine = currentEngine;
	}

	/**
	 * 获取当前正在使用的引擎
	 */
	public long getEngine() {
		return engines.get(currentEngine) == null ? 0 : engines
				.get(currentEngine);
	}

	/**
	 * 销毁引擎
	 */
	public void release() {
		if (null != engines) {
			// Only handles under the three known keys are deleted, and only if nonzero.
			if (engines.containsKey(WORD) && engines.get(WORD) != 0) {
				AIEngine.aiengine_delete(engines.get(WORD));
			}
			if (engines.containsKey(SENT) && engines.get(SENT) != 0) {
				AIEngine.aiengine_delete(engines.get(SENT));
			}
			if (engines.containsKey(PRED) && engines.get(PRED) != 0) {
				AIEngine.aiengine_delete(engines.get(PRED));
			}
			currentEngines = "";
			currentEngine = WORD;
			engines.clear();
		}
	}

	/**
	 * 读取配置中的Provision信息
	 */
	private JSONObject readProvision(JSONObject cfg) {
		try {
			String provision = cfg.getString("provision");
			// The provision string goes through the native opt call with code 5, and the reply is
			// parsed as JSON; a parse failure returns null.
			String resp = opt(5, provision);
			return new JSONObject(resp);
		} catch (JSONException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * 注册引擎事件监听
	 * 
	 * @see IQEngineListener
	 */
	public void setAiQEngineListener(IQEngineListener l) {
		this.listener = l;
	}

	/**
	 * 启动引擎
	 * 
	 * @param params
	 *            引擎所需的配置文档,目前只接受字符串
	 * @return 临时ID号 (用于匹配结果和请求),启动失败时为null
	 */
	public String start(String params) {
		return start(params, false);
	}

	public String start(String params, boolean vadEnable) {
		// vadEnable is read again when each result is dispatched, not when it is received, so a
		// later start changes how pending results are routed.
		this.vadEnable = vadEnable;
		// Native code writes the record id into this 64-byte buffer; trim strips the trailing NUL
		// padding, since it removes every char up to space.
		byte[] recordId = new byte[64];
		int rv = AIEngine.aiengine_start(getEngine(), params,
				recordId, aiengineCallback, c);
		// On a nonzero code, isRunning stays unchanged and null tells the caller nothing started.
		if (rv != 0) {
			return null;
		}
		isRunning = true;
		return new String(recordId).trim();
	}

	/**
	 * 推送数据(边录边评)
	 */
	public void perform(byte[] data, int size) {
		// Requires a handle for currentEngine; unboxing a missing map entry throws
		// NullPointerException here and in stop and reset.
		AIEngine.aiengine_feed(engines.get(currentEngine), data, size);
	}

	/*
	 * 通知引擎,评测音频输入结束,为手动结束.
	 */
	public void stop() {
		AIEngine.aiengine_stop(engines.get(currentEngine));
		// Clearing isRunning means a later reset will not cancel this session.
		isRunning = false;
	}

	/**
	 * 重置引擎,仅在引擎运行中时生效
	 */
	public void reset() {
		if (isRunning) {
			AIEngine.aiengine_cancel(engines.get(currentEngine));
			isRunning = false;
		}
	}

	/**
	 * 是否运行中
	 */
	public boolean isRunning() {
		return isRunning;
	}

	/**
	 * 引擎是否成功初始化
	 */
	public boolean isInitialized() {
		return engines.get(currentEngine) == null
				|| engines.get(currentEngine) == 0 ? false : true;
	}

	public static String getDeviceId(Context c) {
		byte[] buf = new byte[64];
		AIEngine.aiengine_get_device_id(buf, c);
		return new String(buf).trim();
	}

	public static String opt(int opt, String data) {
		// copyOf pads the default-charset bytes with zeros to 1024, or truncates longer data.
		// Native code writes its reply into the same buffer, and trim drops the zero tail.
		byte[] buf = Arrays.copyOf(data.getBytes(), 1024);
		AIEngine.aiengine_opt(0L, opt, buf, 1024);
		return new String(buf).trim();
	}

	private AIEngine.aiengine_callback aiengineCallback = new AIEngine.aiengine_callback() {

		@Override
		public int run(byte[] id, int type, byte[] data, int size) {
			String recordId = new String(id).trim();
			engineIntervalCallback(recordId, type, data, size);
			// Always reports 0 back to native code, whatever the listener does.
			return 0;
		}
	};

	private void engineIntervalCallback(String recordId, int type,
			byte[] data, int size) {
		if (type == AIEngine.AIENGINE_MESSAGE_TYPE_JSON) {
			if (listener != null) {
				// Only the first size bytes are decoded; JSON is decoded and posted only when a
				// listener is set.
				String json = new String(data, 0, size).trim();
				// Posting moves listener calls onto the main thread, whichever thread the native
				// side calls back on.
				mainHandler.post(new AiQEngineDidReceiveResponseJson(this,
						recordId, json));
			}
		} else if (type == AIEngine.AIENGINE_MESSAGE_TYPE_BIN) {

		}
	}

	private class AiQEngineDidReceiveResponseJson implements Runnable {
		private AiQEngine engine;
		private String recordId;
		private String json;

		public AiQEngineDidReceiveResponseJson(AiQEngine engine,
				String recordId, String json) {
			this.engine = engine;
			this.recordId = recordId;
			this.json = json;
		}

		@Override
		public void run() {
			if (vadEnable) {
				try {
					JSONObject obj;
					// A parse failure falls through to onReceiveResponseJson.
					obj = new JSONObject(json);
					Log.i("com.lanvatia.cordova.AIEnginePlugin",
							"------------------------>" + json);
					if (obj.has("vad_status")) {
						if (listener != null) {
							Log.i("com.lanvatia.cordova.AIEnginePlugin",
									"I am vad return");
							listener.onReceiveVadJson(engine, recordId, json);
						}
						// Returning here keeps a VAD message from also going to
						// onReceiveResponseJson.
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (listener != null) {
				Log.i("com.lanvatia.cordova.AIEnginePlugin",
						"I am not vad return");
				listener.onReceiveResponseJson(engine, recordId, json);
			}
		}
	}

}
