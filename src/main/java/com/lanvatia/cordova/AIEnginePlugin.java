/*
 * Connects JavaScript calls from a Cordova web view to a native speech-evaluation engine. execute
 * moves each named action onto the UI thread, keeps its CallbackContext in a static field and
 * calls a handler, which answers through that field. activate unpacks offline resources, reads a
 * device id and fetches a serial number, all on a worker thread. init then builds an
 * AiSpeechEngine from a config that uses the deviceId and resourceDir that activate stores. start
 * builds a record request and begins recording, and engineListener sends volume updates to a
 * JavaScript function and answers cb_start with the score or an error.
 */
package com.lanvatia.cordova;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvatia.AIEngine;
import com.lanvatia.AIEngineHelper;
import com.lanvatia.common.AiUtil;
import com.lanvatia.core.AiConstants;
import com.lanvatia.core.AiSpeechEngine;
import com.lanvatia.core.listeners.AiSpeechEngineListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AIEnginePlugin extends CordovaPlugin {
    private static final String TAG = AIEnginePlugin.class.getName();

    /**
     * Set true when a start request arrives and false when any engine response arrives, so it
     * reads true while a start is awaiting its result. It is public and static, so code outside
     * this class can read it.
     */
    public static boolean nativeIsGood = false;

    /**
     * Stays null until init creates an engine, and both release methods set it back to null. Most
     * handlers check it before use, but resetStatus and _getAIEngineInfo assume it is set.
     */
    private AiSpeechEngine engine;

    /**
     * Filled by activate from the native device-id buffer and passed to the engine config in init.
     */
    private String deviceId;
    /**
     * Directory that activate unpacks the resource zip into; it stays null if unpacking fails, and
     * init hands it to the AiSpeechEngine constructor.
     */
    private File resourceDir;
    /**
     * Holds the raw server reply first, then only the extracted serial, which recordvoice sends
     * with every record request.
     */
    private String serialNumber;
    /**
     * Action names compared with the action string in execute; they must equal the strings that
     * the JavaScript side passes.
     */
    public static final String ACTIVATE="activate";
    public static final String RELEASE="release";
    public static final String IS_INITIALIZED="isInitialized";
    public static final String IS_RECORDING="isRecording";
    public static final String IS_REPLAYING="isReplaying";

    public static final String INIT="init";
    public static final String START="start";
    public static final String STOP="stop";
    public static final String CANCEL="cancel";
    public static final String PLAYBACK="playback";
    public static final String PLAYBACK_STOP="playbackStop";


    /**
     * One static slot per action holds the latest callback context. A repeated call of the same
     * action replaces the stored context, so later answers go to the newer one. cb_start is also
     * answered asynchronously by engineListener.
     */
    public static CallbackContext cb_activate;
    public static CallbackContext cb_release;
    public static CallbackContext cb_isInitialized;
    public static CallbackContext cb_isRecording;
    public static CallbackContext cb_isReplaying;

    public static CallbackContext cb_init;
    public static CallbackContext cb_start;
    public static CallbackContext cb_stop;
    public static CallbackContext cb_cancel;
    public static CallbackContext cb_playback;
    public static CallbackContext cb_playbackStop;

    /**
     * Name of a JavaScript function that receives each volume reading; activate sets the default
     * aiengine.volumeCallBack when this is empty.
     */
    public static String volumeCallBack;

    /**
     * Limits the permission toast to one showing per recording: recordvoice sets it true, and
     * showRecordExceptionTip clears it after the toast is posted.
     */
    private boolean showAudioBanTip=true;
    private int lastScore;
    /**
     * Id returned by startRecord for the current recording. resetStatus clears it to "", and
     * response ids are compared with it to decide whether a success result is delivered.
     */
    private String lastRecordId = "";

    /**
     * Attached to the engine only after init succeeds, so an engine that failed to initialize
     * never reports through these methods.
     */
    private AiSpeechEngineListener engineListener = new AiSpeechEngineListener() {

        public void onReceiveVadJson(AiSpeechEngine engine, String id, String vadJson) {

        }

        public void onRecording(AiSpeechEngine engine, float duration, double volume) {
            // Builds and runs a JavaScript statement for each recording tick; for example, a
            // volume of 0.42 with the default name runs aiengine.volumeCallBack(0.42);.
            webView.sendJavascript(volumeCallBack+"("+volume+");");
        }

        public void onFinishRecording(AiSpeechEngine engine, int reason) {

        }

        public void onReceiveResponseJson(AiSpeechEngine engine, String id, String json) {
            // Cleared for every response, whether or not its id matches the current recording.
            nativeIsGood = false;
            AiUtil.recordFinishSound(cordova.getActivity());
            try {
                if (id.equals(lastRecordId)) {   //避免Record返回值出现前二次调用
                    // For the current recording, an errId field resets the engine and rejects
                    // cb_start; otherwise the overall score is extracted and cb_start is resolved.
                    JSONObject dict = new JSONObject(json);
                    if (dict.has("errId")) {
                        resetStatus();
                        cb_start.error(dict);
                    } else {
                        // Reads result.overall; if either key is missing, getJSONObject or getInt
                        // throws a JSONException, which is only logged below.
                        lastScore = dict.getJSONObject("result").getInt("overall");

                        // The success payload looks like
                        // {"lastScore":85,"result":{...},"lastRecordId":"<id>"}, and JavaScript
                        // can pass that id to playback as recordId.
                        JSONObject obj=new JSONObject();
                        obj.put("lastScore",lastScore);
                        obj.put("result",dict.getJSONObject("result"));
                        obj.put("lastRecordId",lastRecordId);
                        cb_start.success(obj);
                    }
                } else{
                    // For an id that does not match, only errors are forwarded; a successful
                    // result from an earlier recording is dropped.
                    JSONObject dict = new JSONObject(json);
                    if (dict.has("errId")) {
                        resetStatus();
                        cb_start.error(dict);
                    }
                }
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }

        public void onFinishReplaying(AiSpeechEngine engine, int reason) {
            // Only automatic and reset stops resolve the playback callback. Any other reason
            // leaves cb_playback pending, because no error is sent.
            if (reason == AiConstants.STOPTYPE_AUTO || reason == AiConstants.STOPTYPE_RESET) {
                cb_playback.success();
            }
        }

        public void onRecordException(int errId) {
            // The errId is not used; every record exception leads only to the one-time permission
            // tip.
            showRecordExceptionTip();
        }
    };

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext cb)
            throws JSONException {
        // The return value of the base call is ignored; the dispatch below is what answers each
        // action.
        super.execute(action, args, cb);
        // All actions are dispatched onto the UI thread, and true is returned at once. Results
        // reach JavaScript only through the stored callback fields; an unknown action is answered
        // INVALID_ACTION there.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (INIT.equals(action)) {
                    cb_init=cb;
                    init(args);
                }else if(START.equals(action)){
                    cb_start=cb;
                    start(args);
                }else if(STOP.equals(action)){
                    cb_stop=cb;
                    stop(args);
                }else if(CANCEL.equals(action)){
                    cb_cancel=cb;
                    cancel(args);
                }else if(PLAYBACK.equals(action)){
                    cb_playback=cb;
                    playback(args);
                }else if(PLAYBACK_STOP.equals(action)){
                    cb_playbackStop=cb;
                    playbackStop(args);
                }else if(IS_INITIALIZED.equals(action)){
                    cb_isInitialized=cb;
                    isInitialized(args);
                }else if(IS_RECORDING.equals(action)){
                    cb_isRecording=cb;
                    isRecording(args);
                }else if(IS_REPLAYING.equals(action)){
                    cb_isReplaying=cb;
                    isReplaying(args);
                }else if(RELEASE.equals(action)){
                    cb_release=cb;
                    release(args);
                }
                else if(ACTIVATE.equals(action)){
                    cb_activate=cb;
                    activate(args);
                }else{
                    cb.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
                }
            }
        });
        return true;
    }

    private void activate(JSONArray args){
        // Gives the volume callback a default name before any recording can report volume.
        if (TextUtils.isEmpty(volumeCallBack)) {
            volumeCallBack="aiengine.volumeCallBack";
        }
        // The unzip, the native device-id read and the serial request all block, so they run on a
        // new thread instead of the UI thread that execute uses.
        Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // If unpacking returns null, activate answers with an error and stops, leaving
                    // deviceId and serialNumber unset.
                    resourceDir = AiUtil.unzipFile(cordova.getActivity(),"aiengine.resource.zip");
                    if (resourceDir == null) {
                        cb_activate.error("离线资源不存在");
                        return;
                    }

                    // The native call writes into a 1024-byte buffer. The bytes are decoded with
                    // the platform default charset, and trim strips the trailing zero bytes and
                    // whitespace.
                    byte[] deviceIdBuffer = new byte[1024];
                    AIEngine.aiengine_get_device_id(deviceIdBuffer,cordova.getActivity());
                    deviceId=new String(deviceIdBuffer).trim();
                    //记录deviceId
                    SharedPreferences mySharedPreferences = cordova.getActivity().getSharedPreferences("test_device_id", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = mySharedPreferences.edit();
                    editor.putString(deviceId, "");
                    editor.commit();

                    JSONObject serialParams = new JSONObject();
                    try {
                        serialParams.put("appKey", "YOUR_APP_KEY");
                        serialParams.put("secretKey", "YOUR_SECRET_KEY");
                        // The reply is a string: empty when the request failed, JSON carrying
                        // serialNumber on success, and JSON carrying error otherwise.
                        serialNumber = AIEngineHelper.getSerialNumber(cordova.getActivity(), serialParams);

                        if (TextUtils.isEmpty(serialNumber)) {//网络不好
                            cb_activate.error("网络不给力");   //序列号请求失败
                            return;
                        } else if (!serialNumber.contains("serialNumber")) {
                            if (serialNumber.contains("error")) { //error
                                try {
                                    // Each known server error message is mapped to a user message
                                    // numbered from (1) to (8).
                                    String msg = (String) new JSONObject(serialNumber).get("error");
                                    if ("invalid parameters".equals(msg)) {
                                        cb_activate.error("参数错误,请重试(1)");
                                    } else if ("invalid appKey, not found".equals(msg)) {
                                        cb_activate.error("语音服务协议不存在(2)");
                                    } else if ("expired".equals(msg)) {
                                        cb_activate.error("机构语音服务过期，程序不可用(3)");
                                    } else if ("regist device: permission denied".equals(msg)) {
                                        cb_activate.error("当前设备与程序冲突(4)");
                                    } else if ("already reached the limits of device number".equals(msg)) {
                                        cb_activate.error("机构语音服务到达上限(5)");
                                    } else if ("userId is invalid".equals(msg)) {
                                        cb_activate.error("激活码错误(6)");
                                    } else if ("already reached the limits of device number per user"
                                            .equals(msg)) {
                                        cb_activate.error("当前账号已不能激活新设备(7)");
                                    } else if ("exception".equals(msg)) {
                                        cb_activate.error("其它错误(8)");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // A reply that contains neither key is passed to JavaScript
                                // unchanged as the error.
                                cb_activate.error(serialNumber);
                            }
                        } else {
                            // For a reply such as {"serialNumber":"ABC"}, "ABC" is kept and
                            // returned; optString would give "" if the key were absent.
                            serialNumber = new JSONObject(serialNumber).optString("serialNumber");
                            cb_activate.success(serialNumber);
                        }
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                        cb_activate.error("json error");
                    }
                }
        });
        thread.start();
    }

    private void release(JSONArray args){
        // Only an initialized engine is released with success; a non-null engine that failed to
        // initialize is left in place and an error is returned.
        if (engine != null && engine.isInitialized()) {
            engine.release();
            engine = null;
            cb_release.success();
        }else{
            cb_release.error("引擎还未初始化");
        }
    }

    /**
     * Used by init() before the engine is rebuilt, and at destroy. It always clears the field, even
     * for an engine that failed to initialize.
     */
    private void release() {
        if (engine != null) {
            engine.release();
            engine = null;
        }
    }

    /**
     * isReplaying, isRecording and isInitialized each answer 1 or 0 as an integer, and an error
     * when no engine object exists.
     */
    private void isReplaying(JSONArray args){
        if (engine != null) {
            cb_isReplaying.success(engine.isReplaying() ? 1 : 0);
        }else{
            cb_isReplaying.error("engine == null");
        }
    }
    private void isRecording(JSONArray args){
        if (engine != null) {
            cb_isRecording.success(engine.isRecording() ? 1 : 0);
        }else{
            cb_isRecording.error("engine == null");
        }
    }
    private void isInitialized(JSONArray args){
        if (engine != null) {
            cb_isInitialized.success(engine.isInitialized()?1:0);
        }else{
            cb_isInitialized.error("engine == null");
        }
    }

    /**
     * 录音出现异常时提示用户允许录音权限，每次录音只提示一次
     */
    private void showRecordExceptionTip() {
        if (showAudioBanTip) {
            // The toast is posted to the UI thread, so this method can be called from any thread.
            cordova.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(cordova.getActivity(), "您禁止了录音权限，请到系统管理软件中允许录音权限",
                            Toast.LENGTH_LONG).show();
                }
            });
            showAudioBanTip = false;
        }
    }

    private JSONObject _getAIEngineInfo(){
        JSONObject rv=new JSONObject();
        try {
            // The id comes from the nested native engine and is turned into a string by
            // concatenation with ""; the caller must make sure engine is non-null.
            rv.put("engineId",engine.getEngine().getEngine()+"");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rv;
    }

    /**
     * @brief 引擎的状态重置, 当状态为录音中与播放中时
     */
    private void resetStatus() {
        // Needs a non-null engine. Clearing lastRecordId makes any later response with an older id
        // count as stale.
        engine.reset();
        lastRecordId = "";
    }


    /**
     * @functon 开始录音
     */
    private void recordvoice(String mWord, float recordDuration, String coreType) {
        if (engine != null && engine.isInitialized()) {

            // en.pred.memorize has no engine of its own here; it selects en.pred.exam, and the
            // request below is also sent as en.pred.exam.
            engine.setCurrentEngine(coreType.equals("en.pred.memorize") ? "en.pred.exam" : coreType);
            showAudioBanTip = true;

            // 如果整个引擎所有状态都在非录音中,运行当前录音函数

            if (!engine.isRecording()) {
                // The reset before a new recording means a late response from the previous one no
                // longer matches lastRecordId.
                resetStatus();

                JSONObject requestParams = new JSONObject();

                try {
                    // For the exam types, refText is an object with a fixed qid and the text as
                    // lm. For example, coreType en.pred.memorize with mWord "hello" sends refText
                    // {"qid":"PAPER-000005-QT-000002","lm":"hello"} and coreType en.pred.exam.
                    if (coreType.equals("en.pred.exam") || coreType.equals("en.pred.memorize")) {
                        JSONObject obj = new JSONObject();
                        obj.put("qid", "PAPER-000005-QT-000002");
                        obj.put("lm", mWord);
                        requestParams.put("refText", obj);
                        requestParams.put("precision", 1d);
                        JSONObject clientparams = new JSONObject();
                        clientparams.put("ext_subitem_rank4", 0);
                        if (coreType.equals("en.pred.memorize")) {
                            clientparams.put("ext_word_details", 1);
                            coreType = "en.pred.exam";
                        } else {
                            clientparams.put("ext_word_details", 1);
                        }
                        requestParams.put("client_params", clientparams);
                    } else {
                        // english sentence and word, refText format:
                        // this is a string
                        requestParams.put("refText", mWord);
                    }
                    // 5.coreType
                    requestParams.put("coreType", coreType);
                    // 6.rank
                    requestParams.put("rank", 100);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                // Recording files are written to external storage, so recording is refused when it
                // is not mounted.
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    cb_start.error("外部存储不可用");
                    return;
                }
                // getExternalFilesDir can return null. The fallback builds
                // /Android/data/<package>/files/record under the external storage root, deleting
                // first whatever non-directory entry the call returned.
                File dir = cordova.getActivity().getExternalFilesDir("record");

                if (dir == null || !dir.isDirectory()) {
                    if(dir!=null){
                        dir.delete();
                    }
                    String recordDir = "/Android/data/"+cordova.getActivity().getPackageName()+"/files/record";
                    String sdcardPath = Environment.getExternalStorageDirectory().getPath();
                    dir = new File(sdcardPath + recordDir);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                }

                // mkdirs is not checked, so this existence test is the final guard before the path
                // is given to the engine.
                if(!dir.exists()){
                    cb_start.error("外部存储不可用");
                    return;
                }

                JSONObject record = new JSONObject();

                try {
                    // 1.app
                    JSONObject app = new JSONObject();
                    // 1.1userId
                    app.put("userId", AiSpeechEngine.getDeviceId(cordova.getActivity()));

                    record.put("app", app);
                    // 2.1serialNumber
                    record.put("serialNumber", serialNumber);

                    //记录deviceId
                    SharedPreferences mySharedPreferences = cordova.getActivity().getSharedPreferences("test_device_id", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = mySharedPreferences.edit();
                    editor.putString(app.getString("userId"), "");
                    editor.commit();

                    // 3.audio
                    JSONObject audio = new JSONObject();
                    // 3.1audioType
                    audio.put("audioType", "wav");
                    // 3.2sampleRate
                    audio.put("sampleRate", AiUtil.FREQUENCY);
                    // 3.3channel
                    audio.put("channel", AiUtil.CHANNELS);
                    // 3.4sampleBytes
                    audio.put("sampleBytes", 2);
                    record.put("audio", audio);
                    // 4. request
                    record.put("request", requestParams);
                    // 5. vad
                    JSONObject vadJson = new JSONObject();
                    // Voice activity detection is enabled, with the reference duration taken from
                    // the recordDuration that start parsed.
                    vadJson.put("vadEnable", 1);
                    vadJson.put("refDuration", recordDuration);

                    record.put("vad", vadJson);
                    record.put("volumeEnable", 0);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                AiUtil.recordStartSound(cordova.getActivity());

                // The returned id is kept as lastRecordId and later sent back as lastRecordId in
                // the success payload.
                String recordResult = engine.startRecord(dir.getPath(), true, 0, record);

                // A null id means the recording did not start. Status is reset and cb_start is
                // answered with an error.
                if (recordResult == null) {
                    resetStatus();
                    cb_start.error("启动录音失败");
                } else {
                    lastRecordId = recordResult;
                }
            }
        } else {
            // Without an initialized engine, cb_start is rejected with the numeric code 1 rather
            // than a message.
            cb_start.error(1);
        }
    }


    /**
     * @functon 开始播放，用recordid播放
     */
    private void replayRecord(String recordId) {
        // 如果整个引擎所有状态都在非播放中,开始播放
        if (engine != null && engine.isInitialized()) {
            // A replay request made while playback is already running is refused with an error.
            if (!engine.isReplaying()) {
                // The success answer for cb_playback comes later from onFinishReplaying, not from
                // here.
                engine.startReplay(recordId);
            }else{
                cb_playback.error("error status: 正在播放");
            }
        }else{
            cb_playback.error("引擎未初始化");
        }
    }

    /**
     * functon 引擎initial函数 initial在引擎使用之间必定会调用
     */
    private void init(final JSONArray args) {

        // Creating the engine and copying files block, so the work runs on a new thread and
        // answers cb_init from there.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray coreList;
                try {
                    // args[0] must be an object whose coreList array holds entries with coreType
                    // and speechLowSeek; a missing object or array rejects with "arguments err".
                    JSONObject json = args.getJSONObject(0);
                    coreList = json.getJSONArray("coreList");
                    String intendedEnginesInfo = getIntendedEnginesInfo(coreList);

                    // When the existing engine already runs the same engines, it is reused and
                    // answered at once. The comparison is an exact string match, so the same cores
                    // in a different order cause a rebuild.
                    if(engine!=null&&engine.getEngine() != null &&
                        !TextUtils.isEmpty(engine.getEngine().getCurrentEngines()) &&
                        intendedEnginesInfo.equals(engine.getEngine().getCurrentEngines())  ){
                        cb_init.success(_getAIEngineInfo());
                        return;
                    }else{
                        release();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    cb_init.error("arguments err");
                    return;
                }

                // IO and JSON errors while building the config are only logged, and the engine is
                // still constructed with whatever config was filled in.
                JSONObject cfgObject = new JSONObject();
                try {
                    cfgObject.put("appKey", "YOUR_APP_KEY");
                    cfgObject.put("secretKey", "YOUR_SECRET_KEY");

                    cfgObject.put("deviceId", deviceId); // 设备ID

                    // The provision asset is copied to the external files directory on every
                    // rebuild, and its absolute path is put in the config.
                    InputStream provisionStream = cordova.getActivity().getAssets()
                            .open("aiengine.provision");
                    File provisionFile = new File(AiUtil
                            .externalFilesDir(cordova.getActivity()), "aiengine.provision");
                    AiUtil.writeToFile(provisionFile, provisionStream);

                    provisionStream.close();
                    cfgObject.put("provision", provisionFile.getAbsolutePath()); // 授权文件路径
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The VAD resource is extracted to a file whose path goes into the vad config.
                String vadRes = AIEngineHelper.extractResourceOnce(cordova.getActivity(),
                        "vad.0.10.20131216.bin", false);

                JSONObject vadJson = new JSONObject();
                try {
                    vadJson.put("enable", 1);
                    vadJson.put("res", vadRes);
                    vadJson.put("sampleRate", AiUtil.FREQUENCY);
                    vadJson.put("strip", 0);
                    cfgObject.put("vad", vadJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONObject profJson = new JSONObject();
                try {
                    profJson.put("enable", 1);
                    // Profiling output is written to the app cache directory.
                    profJson.put("output", cordova.getActivity().getCacheDir().getAbsolutePath());
                    cfgObject.put("prof", profJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A failed engine stays in the field until the next init or onDestroy releases it,
                // and it gets no listener.
                engine = new AiSpeechEngine(cordova.getActivity(),resourceDir, cfgObject, coreList); // 创建引擎
                if (engine.isInitialized()){
                    cb_init.success(_getAIEngineInfo());
                    engine.setAiSpeechEngineListener(engineListener);
                }else{
                    cb_init.error("初始化引擎失败");
                }
            }
        });
        thread.start();
    }

    /**
     * Concatenates coreType and speechLowSeek for each entry with no separator. For example,
     * [{"coreType":"en.word.score","speechLowSeek":100},{"coreType":"en.sent.score","speechLowSeek":200}]
     * gives "en.word.score100en.sent.score200". Entries missing either field are skipped, and an
     * empty list gives "".
     */
    private String getIntendedEnginesInfo(final  JSONArray coreList){
        String intendedEngines="";

        for (int i = 0; i < coreList.length(); ++i) {
            JSONObject object;
            try {
                object = coreList.getJSONObject(i);
                String coreType = object.getString("coreType");
                int speechLowSeek = object.getInt("speechLowSeek");
                intendedEngines += coreType + speechLowSeek;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return intendedEngines;
    }

    private void start(JSONArray args){
        // Set before the arguments are validated, so the flag stays true after a rejected start
        // until a response arrives.
        nativeIsGood = true;
        try {
            JSONObject obj= args.getJSONObject(0);
            // isNull is true for both a missing key and a JSON null; getJSONObject(0) throws
            // rather than returning null when args[0] is not an object.
            if(obj==null||obj.isNull("refText")||obj.isNull("recordDuration")||obj.isNull("coreType")){
                cb_start.error("not enough args");
                return;
            }
            String refText= obj.getString("refText");
            // recordDuration is read as a string and parsed. A value that is not numeric is
            // answered like missing arguments.
            float recordDuration= Float.parseFloat(obj.getString("recordDuration"));
            String coreType= obj.getString("coreType");
            recordvoice(refText,recordDuration,coreType);
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            cb_start.error("arguments err");
        }
    }

    private void stop(JSONArray  args){
        if (engine != null && engine.isInitialized()) {
            // A successful stop is answered through the response listener, not here.
            if (engine.isRecording()){
                engine.stop();
            }else{
                cb_stop.error("error status : 没有在录音");
            }
        }else{
            cb_stop.error("引擎未初始化");
        }
    }

    private void playback(JSONArray  args){
        // If recordId is missing, the error is only logged and null is passed on to replayRecord.
        String recordid = null;
        try {
            recordid = args.getJSONObject(0).getString("recordId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        replayRecord( recordid);
    }

    /**
     * A successful stop is not answered here; the engine's replay-finished event goes to
     * onFinishReplaying, which acts on cb_playback.
     */
    private void playbackStop(JSONArray  args){
        if (engine != null && engine.isInitialized()) {
            if (engine.isReplaying()){
                engine.stopReplay();
            }else{
                cb_playbackStop.error("error status: 录音还没有开始播放");
            }
        }else{
            cb_playbackStop.error("引擎未初始化");
        }
    }

    /**
     * Cancel resets the engine and clears lastRecordId, so a response from the cancelled recording
     * can still forward errors but never a score.
     */
    private void cancel(JSONArray  args){
        if (engine != null && engine.isInitialized()) {
            resetStatus();
            cb_cancel.success();
        }else{
            cb_cancel.error("引擎未初始化");
        }
    }

    /**
     * Sets the context of the Command. This can then be used to do things like
     * get file paths associated with the Activity.
     *
     * @param cordova The context of the main Activity.
     * @param webView The CordovaWebView Cordova is running in.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // Only delegates to the base class; all setup happens in activate and init.
        super.initialize(cordova, webView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (engine != null && engine.isInitialized()) {
            // Detaching the listener stops engine callbacks from reaching a destroyed webView.
            engine.setAiSpeechEngineListener(null);
        }
        release();
    }

    @Override
    public void onPause(boolean multitasking) {
        // The engine is kept across pause and resume; only onDestroy releases it.
        super.onPause(multitasking);
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
    }
}
