/*
 * Couples an audio recorder with a speech engine so that one call starts a recognition session and
 * its results come back through a single listener. start builds a record request with app, audio
 * and optional VAD settings. startRecord adds application and device details, starts the engine to
 * get a recordId, then starts the recorder on a wav file. While recording, each captured buffer is
 * fed to the engine, and the engine's VAD and response callbacks are forwarded after silence
 * timing and automatic stops are handled here. recordStartTime and dirPath are shared between the
 * request methods and these callbacks.
 */
package com.lanvatia.core;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lanvatia.common.AiUtil;
import com.lanvatia.common.JSONUtil;
import com.lanvatia.core.listeners.IQEngineListener;
import com.lanvatia.core.listeners.IQRecorderListener;
import com.lanvatia.core.listeners.ISpeechEngineListener;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AiSpeechEngine
{
    private static final String TAG = "AiSpeechEngine";

    /**
     * May be null; every callback checks it before forwarding, so events raised before
     * setAiSpeechEngineListener is called are dropped.
     */
    private ISpeechEngineListener listener = null;
    private Context context = null;
    private AiQRecorder recorder = null;
    private AiQEngine engine = null;
    /**
     * Assigned only when startRecord is given a directory; while it is non-null, each response
     * JSON is saved there as the recordId plus ".json".
     */
    private String dirPath = null;
    private String appKey = null;
    private Handler mainHandler = null;

    public AiSpeechEngine(Context context, File binDir, JSONObject configObj, JSONArray coreConfigArray)
    {
        // The recorder and engine are created and wired to the inner listeners here, so their
        // events flow through this object from construction on; appKey is later sent as
        // app.applicationId.
        this.context = context;
        mainHandler = new Handler(Looper.getMainLooper());
        recorder = new AiQRecorder();
        recorder.setAiQRecorderListener(recorderListener);
        engine = new AiQEngine(context, binDir, configObj, coreConfigArray);
        engine.setAiQEngineListener(engineListener);
        appKey = JSONUtil.getStringQuietly(configObj, "appKey");
    }

    public void setCurrentEngine(String coreType)
    {
        engine.setCurrentEngine(coreType);
    }

    public AiQEngine getEngine()
    {
        return this.engine;
    }

    public void release()
    {
        // Listeners are detached before reset and release so that callbacks raised during teardown
        // do not reach this object. Afterwards recorder and engine are null: isRecording and
        // isReplaying return false, but the other methods dereference them, so nothing else should
        // be called after release.
        recorder.setAiQRecorderListener(null);
        recorder.reset();
        recorder.release();
        recorder = null;
        engine.setAiQEngineListener(null);
        engine.reset();
        engine.release();
        engine = null;
    }

    public void setAiSpeechEngineListener(ISpeechEngineListener listener)
    {
        this.listener = listener;
    }

    /**
     *
     * @param dir          : 存储录音和结果目录路径
     * @param timeout      : 超时时间，单位秒
     * @param requestJSON  : 请求参数
     * @return             recordId
     */
    public String start(String dir, float timeout, JSONObject requestJSON) {

        return start(dir, false, timeout, requestJSON);

    }

    public String start(String dir, boolean isDir, float timeout, JSONObject requestJSON) {

        return start(dir, isDir, timeout, requestJSON, false);

    }

    public String start(String dir, boolean isDir, float timeout, JSONObject requestJSON, boolean standalone) {

        // The resulting shape is
        // {"app":{"userId":...},"audio":{"audioType":"wav","sampleRate":...,"channel":...,"sampleBytes":2},"request":requestJSON},
        // where sampleBytes 2 means 16-bit samples.
        JSONObject recordRequestJSON = new JSONObject();
        try {

            JSONObject appJSON = new JSONObject();
            appJSON.put("userId", AiQEngine.getDeviceId(context));
            recordRequestJSON.put("app", appJSON);

            JSONObject audioJSON = new JSONObject();
            audioJSON.put("audioType", "wav");
            audioJSON.put("sampleRate", AiUtil.FREQUENCY);
            audioJSON.put("channel", AiUtil.CHANNELS);
            audioJSON.put("sampleBytes", 2);
            recordRequestJSON.put("audio", audioJSON);

            recordRequestJSON.put("request", requestJSON);

            // In stand-alone mode vadEnable is set in the record request's "vad" object, where
            // startRecord looks for it, and volumeEnable next to "app" and "audio".
            if (standalone) {
                JSONObject vadJSON = new JSONObject();
                vadJSON.put("vadEnable", 1);
                recordRequestJSON.put("vad", vadJSON);
                recordRequestJSON.put("volumeEnable", 0);
            }

        } catch (JSONException e) {
            // The exception is only printed; the fields added before it stay, and the partial
            // request is still passed to startRecord.
            e.printStackTrace();
        }
        return startRecord(dir, isDir, timeout, recordRequestJSON);
    }

    /**
     *
     * @param path       : 存储录音和结果目录路径
     * @param timeout    : 超时时间，单位秒
     * @param requestJSON: 包含录音和vad信息的json
     * @return           recordId，失败时为 null
     */
    public String startRecord(String path, float timeout, JSONObject requestJSON) {

        return startRecord(path, false, timeout, requestJSON);
    }

    public String startRecord(String path, boolean isDirectory, float timeout, JSONObject requestJSON) {

        boolean standAlone = false;

        // Stand-alone mode is chosen only when vad.vadEnable reads as 1; a missing or non-numeric
        // vadEnable throws, the exception is swallowed, and standAlone stays false.
        if (requestJSON.has("vad")) {
            try {
                JSONObject vadJSON = requestJSON.getJSONObject("vad");
                int vadEnable = vadJSON.getInt("vadEnable");
                if (vadEnable == 1) {
                    standAlone = true;
                }
            } catch (JSONException e) {
            }
        }

        // The caller's app object is kept and extended in place, so a userId set by start survives
        // alongside applicationId and device.
        if (!requestJSON.has("app")) {
            JSONUtil.putQuietly(requestJSON, "app", new JSONObject());
        }
        try {
            JSONObject appJSON = requestJSON.getJSONObject("app");
            appJSON.put("applicationId", appKey);
            appJSON.put("device", getDeviceInfo());
            requestJSON.put("app", appJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String requestString = requestJSON.toString();
        //start engine record
        String recordId = engine.start(requestString, standAlone);
        //start recorder
        if (recordId != null) {
            // The engine runs first because its recordId names the wav file in directory mode; for
            // example, path "rec" and recordId "abc" give "rec/abc.wav". Locale.CHINA does not
            // affect a %s substitution.
            String filePath = path;
            if (isDirectory) {
                this.dirPath = path;
                String fileName = String.format(Locale.CHINA, "%s.wav", recordId);
                filePath = appendPathComponent(path, fileName);
                Log.i(TAG,"isDirectory:"+filePath);
            } else {
                Log.i(TAG,"isNotDirectory:"+filePath);
            }
            // A non-zero return from recorder.start is treated as failure: the engine session that
            // already started is stopped and null is returned, so callers get no id for a session
            // without audio.
            int ret = recorder.start(filePath, timeout);
            if (ret != 0) {
                engine.stop();
                recordId = null;
            }
        }

        // Also null when engine.start itself returned null, in which case the recorder is never
        // started.
        return recordId;
    }

    public void stop()
    {
        //recorder
        if (recorder.isRecording()) {
            recorder.stop();
        }
        //engine record
        if (engine.isRunning()) {
            engine.stop();
        }

        // Clearing recordStartTime ends any silence measurement, so the next session times from
        // its own first silent VAD frame.
        if(recordStartTime!=0){
            recordStartTime=0;
        }
    }

    /**
     * Passes the reason to the recorder so that onFinishRecording reports it. Used only by the VAD
     * handler, always with STOPTYPE_AUTO.
     */
    private void stop(int reason)
    {
        //recorder
        if (recorder.isRecording()) {
            recorder.stop(reason);
        }
        //engine record
        if (engine.isRunning()) {
            engine.stop();
        }

        if(recordStartTime!=0){
            recordStartTime=0;
        }
    }

    public MediaPlayer getMediaPlayer()
    {
        return recorder.getMediaPlayer();
    }

    public void reset()
    {
        if(recordStartTime!=0){
            recordStartTime=0;
        }
        // Unlike stop, this resets both parts without checking whether they are active.
        recorder.reset();
        engine.reset();
    }

    public void startReplay(String path)
    {
        recorder.startReplay(path);
    }

    public void stopReplay()
    {
        recorder.stopReplay();
    }

    /**
     * Silence limit in seconds, compared with differences of recordStartTime values, which are
     * also in seconds.
     */
    final private float MAX_IDLE_TIME = 10;
    /**
     * Fractional epoch seconds at which the current silent stretch began.
     */
    private double recordStartTime = 0;
    //===============================================================
    //event listener
    //===============================================================
    private IQRecorderListener recorderListener = new IQRecorderListener()
    {
        @Override
        public void onPerformRecording(AiQRecorder recorder, byte[] buffer, int size) {
            // Main data path: every recorded buffer goes straight to engine.perform together with
            // its valid byte count.
            engine.perform(buffer, size);
        }

        @Override
        public void onRecording(AiQRecorder recorder, float timePassed, double volume) {
            if (listener != null) {
                listener.onRecording(AiSpeechEngine.this, timePassed, volume);
            }
        }

        @Override
        public void onFinishRecording(AiQRecorder recorder, int reason) {
            if (listener != null) {
                listener.onFinishRecording(AiSpeechEngine.this, reason);
            }
        }

        @Override
        public void onFinishReplaying(AiQRecorder recorder, int reason) {
            if (listener != null) {
                listener.onFinishReplaying(AiSpeechEngine.this, reason);
            }
        }

        @Override
        public void onException(int code) {
            // Recorder errors reach the listener as onRecordException with only the code, without
            // the recorder or this engine.
            if (listener != null) {
                listener.onRecordException(code);
            }
        }
    };

    private IQEngineListener engineListener = new IQEngineListener()
    {
        @Override
        public void onReceiveVadJson(AiQEngine engine, String recordId, String vad_json) {

            // A vad_status of 0 starts or continues silence timing, any other value clears it, and
            // 2 also stops recording. The listener gets the raw vad_json exactly once, even when
            // it cannot be parsed or has no vad_status.
            try {
                JSONObject vad_obj = new JSONObject(vad_json);
                if(vad_obj.has("vad_status")) {
                    int vad_status = vad_obj.getInt("vad_status");

                    if(vad_status==0) {
                        if(recordStartTime == 0)
                            recordStartTime = System.currentTimeMillis()/1000.0;

                        double nowTime = System.currentTimeMillis()/1000.0;

                        //超过10s静音录音
                        double subtime = nowTime - recordStartTime;
                        // Silence timing: recordStartTime is in seconds and 0 means no silent
                        // stretch is being timed. For example, silence first seen at 100.0 and now
                        // 110.2 gives 10.2, which reaches MAX_IDLE_TIME, so recording stops with
                        // reason STOPTYPE_AUTO.
                        if((float)subtime >= MAX_IDLE_TIME) {
                            stop(AiConstants.STOPTYPE_AUTO);
                            if (listener != null) {
                                listener.onReceiveVadJson(AiSpeechEngine.this, recordId, vad_json);
                            }
                            // Returning here skips the forwarding at the end of the method, which
                            // would otherwise notify the listener a second time.
                            return;
                        }

                    } else {
                        if(recordStartTime != 0)
                            recordStartTime = 0;
                    }

                    //vad_status 为 2 时终止录音
                    if(vad_status==2) {
                        // The session is stopped before the listener is notified of this status.
                        stop(AiConstants.STOPTYPE_AUTO);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (listener != null) {
                listener.onReceiveVadJson(AiSpeechEngine.this, recordId, vad_json);
            }

        }

        @Override
        public void onReceiveResponseJson(AiQEngine engine, String recordId, String response_json) {

            // A final result ends the session, so the silence timer is cleared.
            if(recordStartTime != 0)
                recordStartTime = 0;

            // Written before the listener is notified; for example, dirPath "rec" and recordId
            // "abc" give "rec/abc.json".
            if (AiSpeechEngine.this.dirPath != null) {
                String fileName = String.format(Locale.CHINA, "%s.json", recordId);
                String filePath = appendPathComponent(dirPath, fileName);
                AiUtil.writeToFile(filePath, response_json);
            }

            if (listener != null) {
                listener.onReceiveResponseJson(AiSpeechEngine.this, recordId, response_json);
            }
        }

        @Override
        public void onReceiveResponseBinary(AiQEngine engine, String recordId, byte[] wavData) {
            // Binary responses are only forwarded and are never saved to dirPath.
            if (listener != null) {
                listener.onReceiveResponseBinary(AiSpeechEngine.this, recordId, wavData);
            }
        }
    };


    public boolean isRecording()
    {
        return recorder == null ? false : recorder.isRecording();
    }

    public boolean isReplaying()
    {
        return recorder == null ? false : recorder.isReplaying();
    }

    public boolean isInitialized()
    {
        // True only if both the engine and the recorder report that they are initialized.
        return engine.isInitialized() && recorder.isInitialized();
    }

    public static String getDeviceId(Context context)
    {
        return AiQEngine.getDeviceId(context);
    }
    //===============================================================
    //private methods
    //===============================================================
    private String appendPathComponent(String path, String component)
    {
        // Adds exactly one slash unless path already ends in one: "rec" with "a.wav" and "rec/"
        // with "a.wav" both give "rec/a.wav". A component that starts with a slash is not trimmed.
        String res;
        if (path.endsWith("/")) {
            res = path + component;
        } else {
            res = path + "/" + component;
        }
        return res;
    }

    //===============================================================
    //device info
    //===============================================================
    private JSONObject getDeviceInfo()
    {
        // Snapshot of OS, build, telephony and display properties, sent as app.device with every
        // startRecord request.
        JSONObject res = new JSONObject();
        JSONUtil.putQuietly(res, "Build_VERSION_SDK_INT", Build.VERSION.SDK_INT);
        JSONUtil.putQuietly(res, "Build_VERSION_RELEASE", Build.VERSION.RELEASE);
        // TelephonyManager calls can throw, for example SecurityException without the needed
        // permission; the catch skips the remaining telephony fields but keeps the entries already
        // added, and the Build and display fields are still collected.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            JSONUtil.putQuietly(res, "TelephonyManager_deviceId", tm.getDeviceId());
            JSONUtil.putQuietly(res, "TelephonyManager_line1Number", tm.getLine1Number());
            JSONUtil.putQuietly(res, "TelephonyManager_simSerialNumber", tm.getSimSerialNumber());
            JSONUtil.putQuietly(res, "TelephonyManager_phoneType", tm.getPhoneType());
            JSONUtil.putQuietly(res, "TelephonyManager_deviceSoftwareVersion", tm.getDeviceSoftwareVersion());
            JSONUtil.putQuietly(res, "TelephonyManager_simCountryIso", tm.getSimCountryIso());
        } catch (Exception except) {
        }
        JSONUtil.putQuietly(res, "Build_MODEL", Build.MODEL);
        JSONUtil.putQuietly(res, "Build_DEVICE", Build.DEVICE);
        JSONUtil.putQuietly(res, "Build_CPU_ABI", Build.CPU_ABI);
        JSONUtil.putQuietly(res, "Build_HOST", Build.HOST);
        JSONUtil.putQuietly(res, "Build_BRAND", Build.BRAND);
        JSONUtil.putQuietly(res, "Build_MANUFACTURER", Build.MANUFACTURER);
        JSONUtil.putQuietly(res, "Build_PRODUCT", Build.PRODUCT);
        JSONUtil.putQuietly(res, "Build_FINGERPRINT", Build.FINGERPRINT);
        JSONUtil.putQuietly(res, "Build_ID", Build.ID);

        // Width and height are in pixels, and density is the display's scaling factor.
        DisplayMetrics dmetrics = context.getResources().getDisplayMetrics();
        JSONUtil.putQuietly(res, "DisplayMetrics_widthPixels", dmetrics.widthPixels);
        JSONUtil.putQuietly(res, "DisplayMetrics_heightPixels", dmetrics.heightPixels);
        JSONUtil.putQuietly(res, "DisplayMetrics_density", dmetrics.density);
        return res;
    }
}
