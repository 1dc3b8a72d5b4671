/*
 * Robolectric tests that drive the AIEngine Cordova plugin through Page, the same bridge the web
 * page uses. Each test checks the "ok …" or "error …" answers, the files the plugin writes under
 * the external "record" directory (.wav, .json, .mp3 and a temporary .wav.lame), and the state
 * queries. A fresh app is started before each test. The microphone replays src/example/hello.wav
 * in real time, so tests take real seconds. The plugin needs activate before init and init before
 * start; some tests skip the bridge and drive an AiSpeechEngine directly, with Heard recording
 * what it reports.
 */
package com.lanvatia.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvatia.core.AiSpeechEngine;
import com.lanvatia.core.listeners.AiSpeechEngineListener;
import com.lanvatia.example.Page;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AIEnginePluginTest {
    /**
     * Argument array for init: one object whose coreList builds a single word-scoring core.
     */
    private static final String WORD = "[{\"coreList\":[{\"coreType\":\"en.word.score\",\"speechLowSeek\":0}]}]";
    /**
     * Arguments for start; recordDuration is a string of seconds, and a non-numeric value is
     * refused, as one test below checks.
     */
    private static final String WORD_START = "[{\"refText\":\"hello\",\"recordDuration\":\"3\",\"coreType\":\"en.word.score\"}]";
    private static final String WORD_REQUEST = "{\"refText\":\"hello\",\"coreType\":\"en.word.score\"}";
    /**
     * Relative to the working directory; Page.mic skips its 44-byte header and plays the rest at
     * 32000 bytes per second.
     */
    private static final File VOICE = new File("src/example/hello.wav");

    private Page page;

    @Before
    public void startApp() throws Exception {
        // A null stream keeps Page from printing calls and messages.
        page = new Page(null);
    }

    /**
     * Waits up to 5 s; the answer is null if the callback has no final answer by then.
     */
    private String engine(String action, String args) throws Exception {
        return page.call("AIEngine", action, args, 5);
    }

    private String activateAndInit(String coreList) throws Exception {
        engine("activate", "[]");
        return engine("init", coreList);
    }

    private File recording(String recordId, String extension) {
        return new File(page.activity.getExternalFilesDir("record"), recordId + extension);
    }

    /** The MP3 is made once the WAV is closed; the temporary file goes when it is done. */
    private File convertedMp3(String recordId) throws Exception {
        // Polls up to 100 × 100 ms = 10 s, until the MP3 has bytes and the temporary .wav.lame is
        // gone.
        for (int i = 0; i < 100 && (recording(recordId, ".mp3").length() == 0 || recording(recordId, ".wav.lame").exists()); i++) {
            page.idle(100);
        }
        return recording(recordId, ".mp3");
    }

    /** The WAV header gives the file's sizes, as fclose writes them. */
    private static void assertClosedWav(File file) throws Exception {
        RandomAccessFile wav = new RandomAccessFile(file, "r");
        wav.seek(4);
        // readInt is big-endian, hence reverseBytes; offset 4 holds length − 8 and offset 40 holds
        // length − 44.
        assertEquals(wav.length() - 8, Integer.reverseBytes(wav.readInt()));
        wav.seek(40);
        assertEquals(wav.length() - 44, Integer.reverseBytes(wav.readInt()));
        wav.close();
    }

    /** Keeps what a speech engine tells its listener. */
    private static class Heard extends AiSpeechEngineListener {
        final List<String> responses = new ArrayList<String>();
        /**
         * Set by onRecording and read by the test thread after idling, so it is volatile.
         */
        volatile float timePassed;

        public void onReceiveVadJson(AiSpeechEngine engine, String id, String vadJson) { }
        public void onRecording(AiSpeechEngine engine, float duration, double volume) { timePassed = duration; }
        public void onFinishRecording(AiSpeechEngine engine, int reason) { }
        public void onReceiveResponseJson(AiSpeechEngine engine, String id, String json) { responses.add(json); }
        public void onFinishReplaying(AiSpeechEngine engine, int reason) { }
        public void onRecordException(int errId) { }
    }

    /** A speech engine on the word core with VAD, built as init builds it. */
    private AiSpeechEngine speechEngine(Heard heard) throws Exception {
        engine("activate", "[]");
        // activate unpacks aiengine.resource under the files directory, and the flag is set
        // directly because init is not called here.
        AIEnginePlugin.nativeIsGood = true;
        // VAD is enabled so the engine can end a recording when the voice ends, which the
        // stand-alone start test relies on.
        AiSpeechEngine speech = new AiSpeechEngine(page.activity, new File(page.activity.getFilesDir(), "aiengine.resource"),
                new JSONObject("{\"vad\":{\"enable\":1}}"), new JSONArray(WORD).getJSONObject(0).getJSONArray("coreList"));
        speech.setAiSpeechEngineListener(heard);
        return speech;
    }

    @Test
    public void activateUnpacksTheResourcesAndReportsTheLicenceRefusal() throws Exception {
        // Activation still unpacks the resources and stores a device id even though it answers
        // with the licence error.
        assertEquals("error 语音服务协议不存在(2)", engine("activate", "[]"));

        assertTrue(new File(page.activity.getFilesDir(), "aiengine.resource/bin/eng.wrd.g4.P3.0.4").isDirectory());
        assertFalse(page.activity.getSharedPreferences("test_device_id", 0).getAll().isEmpty());
    }

    @Test
    public void initBuildsTheEnginesOfTheListAndReusesThemForTheSameList() throws Exception {
        // init before activate fails, and an entry without coreList is refused as bad arguments.
        assertEquals("error 初始化引擎失败", engine("init", WORD));
        assertEquals("error arguments err", engine("init", "[{}]"));

        String first = activateAndInit(WORD);
        assertTrue(first, first.startsWith("ok {\"engineId\":"));
        // The key joins coreType and speechLowSeek of the entries that have both.
        assertEquals(first, engine("init", "[{\"coreList\":[{\"coreType\":\"en.word.score\",\"speechLowSeek\":0},"
                + "{\"coreType\":\"en.sent.score\"}]}]"));
        // A different speechLowSeek for the same coreType gives a different key, so a new engine
        // id comes back.
        assertNotEquals(first, engine("init", "[{\"coreList\":[{\"coreType\":\"en.word.score\",\"speechLowSeek\":1}]}]"));
    }

    @Test
    public void startRecordsScoresAndKeepsTheRecordingAsWavJsonAndMp3() throws Exception {
        activateAndInit(WORD);
        page.mic(VOICE);
        // A 10 s wait covers the 3 s recording plus scoring.
        String answer = page.call("AIEngine", "start", WORD_START, 10);

        assertTrue(answer, answer.startsWith("ok "));
        JSONObject score = new JSONObject(answer.substring(3));
        // lastRecordId names the .wav, .json and .mp3 files of this take.
        String recordId = score.getString("lastRecordId");
        int overall = score.getJSONObject("result").getInt("overall");
        assertEquals(overall, score.getInt("lastScore"));
        assertTrue("voice in about half the recording: " + overall, overall > 30 && overall < 80);
        // Volume reaches the page as JavaScript that native code sends, not as a callback answer.
        assertTrue(page.scripts().get(0).startsWith("aiengine.volumeCallBack("));

        String json = new String(Files.readAllBytes(recording(recordId, ".json").toPath()), "UTF-8");
        // The saved JSON holds the same result object as the answer given to start.
        assertEquals(score.getJSONObject("result").toString(), new JSONObject(json).getJSONObject("result").toString());
        assertTrue(convertedMp3(recordId).length() > 0);
        assertFalse(recording(recordId, ".wav.lame").exists());
        assertClosedWav(recording(recordId, ".wav"));
    }

    @Test
    public void aStandAloneStartEndsWhenTheVoiceEnds() throws Exception {
        Heard heard = new Heard();
        AiSpeechEngine speech = speechEngine(heard);
        page.mic(VOICE);

        speech.start(page.activity.getExternalFilesDir("record").getPath(), true, 0, new JSONObject(WORD_REQUEST), true);
        // Polls up to 50 × 100 ms = 5 s for the score; exactly one response must arrive.
        for (int i = 0; i < 50 && heard.responses.isEmpty(); i++) {
            page.idle(100);
        }

        assertEquals(1, heard.responses.size());
        assertTrue(heard.responses.get(0), heard.responses.get(0).contains("\"overall\""));
        speech.release();
    }

    @Test
    public void theRecorderStopsAtItsTimeLimitAndAnMp3HoldsOnlyItsOwnRecording() throws Exception {
        Heard heard = new Heard();
        AiSpeechEngine speech = speechEngine(heard);
        JSONObject request = new JSONObject(WORD_REQUEST);
        // First a recording kept in no file.
        page.mic(VOICE);
        speech.start(null, 1, request);
        // After 2 s the recorder must have stopped by itself and reported at least 1 s of
        // recording.
        page.idle(2000);
        assertFalse(speech.isRecording());
        assertTrue("" + heard.timePassed, heard.timePassed >= 1);

        page.mic(VOICE);
        speech.start(recording("take", ".wav").getPath(), 1, request);
        page.idle(1500);

        // The WAV grows at 32000 bytes per second and the MP3 is about a tenth of that, so audio
        // left over from the first take would push the ratio out of 7–14.
        long ratio = recording("take", ".wav").length() / convertedMp3("take").length();
        assertTrue("" + ratio, ratio >= 7 && ratio <= 14);
        speech.release();
    }

    @Test
    public void aStartRightAfterAScoreRecordsOnlyItsOwnTake() throws Exception {
        activateAndInit(WORD);
        String[] recordIds = new String[2];
        double[] seconds = new double[2];
        // Two takes run back to back, each timed from the start call until its answer.
        for (int take = 0; take < 2; take++) {
            page.mic(VOICE);
            long started = System.nanoTime();
            String answer = page.call("AIEngine", "start", WORD_START, 10);
            seconds[take] = (System.nanoTime() - started) / 1e9;
            recordIds[take] = new JSONObject(answer.substring(3)).getString("lastRecordId");
        }
        page.idle(500);

        for (int take = 0; take < 2; take++) {
            File wav = recording(recordIds[take], ".wav");
            File mp3 = convertedMp3(recordIds[take]);
            // Example: a 96044-byte WAV holds (96044 − 44) / 32000 = 3.0 s, which must be within
            // 0.5 s of the call's own duration.
            double wavSeconds = (wav.length() - 44) / 32000.0;
            assertTrue("take " + take + ": " + wavSeconds + " s of " + seconds[take], Math.abs(wavSeconds - seconds[take]) < 0.5);
            // The MP3 holds the same audio, at about a tenth of the WAV's size.
            long ratio = wav.length() / mp3.length();
            assertTrue("take " + take + ": " + wav.length() + " / " + mp3.length(), ratio >= 7 && ratio <= 14);
        }
    }

    @Test
    public void memorizeRunsOnTheExamCore() throws Exception {
        // Only the exam core is built; the memorize start below must still score on it.
        activateAndInit("[{\"coreList\":[{\"coreType\":\"en.pred.exam\",\"speechLowSeek\":0}]}]");
        page.mic(VOICE);

        String answer = engine("start", "[{\"refText\":\"hello\",\"recordDuration\":\"3\",\"coreType\":\"en.pred.memorize\"}]");

        assertTrue(answer, answer.startsWith("ok {\"lastScore\":"));
    }

    @Test
    public void startNeedsItsArgumentsAndAnEngine() throws Exception {
        // start before init answers "error 1"; a missing recordDuration is caught before any
        // engine is used.
        assertEquals("error 1", engine("start", WORD_START));
        assertEquals("error not enough args", engine("start", "[{\"refText\":\"hello\",\"coreType\":\"en.word.score\"}]"));
        assertEquals("error arguments err", engine("start", WORD_START.replace("\"3\"", "\"three\"")));
        // A core that init did not build starts no recording.
        activateAndInit(WORD);
        // The sentence core was not built by init, so no recording starts.
        assertEquals("error 启动录音失败", engine("start", WORD_START.replace("word", "sent")));
    }

    @Test
    public void stopEndsTheRecordingAndTheScoreReachesStart() throws Exception {
        activateAndInit(WORD);
        // stop with nothing recording is refused.
        assertEquals("error error status : 没有在录音", engine("stop", "[]"));
        page.mic(VOICE);
        // 0.8 s is too short for the 3 s recording, so there is no final answer yet; the callback
        // id is kept to await the score later.
        assertNull(page.call("AIEngine", "start", WORD_START, 0.8));
        String start = page.lastCallbackId();
        assertEquals("ok 1", engine("isRecording", "[]"));

        // stop is sent without waiting; the score then has to reach the start's callback within 2
        // s.
        assertNull(page.call("AIEngine", "stop", "[]", 0));

        assertTrue(page.await(start, 2).startsWith("ok {\"lastScore\":"));
        assertEquals("ok 0", engine("isRecording", "[]"));
    }

    @Test
    public void tenSecondsOfSilenceStopTheRecordingWithTheEnginesError() throws Exception {
        activateAndInit(WORD);

        // No mic file is set, so Page delivers silence; 15 s covers the 10 s after which the
        // engine reports an error.
        String answer = page.call("AIEngine", "start", WORD_START, 15);

        assertTrue(answer, answer.startsWith("error {") && answer.contains("\"errId\""));
    }

    @Test
    public void onlyTheAnswerOfTheLatestRecordingIsAScore() throws Exception {
        activateAndInit(WORD);
        // An engine error for a recording that was cancelled still fails the page's start.
        page.call("AIEngine", "start", WORD_START, 0.5);
        String failed = page.lastCallbackId();
        page.call("AIEngine", "stop", "[]", 0);
        assertEquals("ok OK", engine("cancel", "[]"));
        assertTrue(page.await(failed, 1).contains("\"errId\""));
        // Drains the first recording's late messages before the second take begins.
        page.idle(300);

        // A score that arrives after cancel belongs to no recording of the page's.
        page.mic(VOICE);
        page.call("AIEngine", "start", WORD_START, 1);
        String scored = page.lastCallbackId();
        page.call("AIEngine", "stop", "[]", 0);
        engine("cancel", "[]");
        // After cancel, the score of the stopped take must not arrive as an answer to its start
        // within 1 s.
        assertNull(page.await(scored, 1));
    }

    @Test
    public void releaseDuringARecordingStillClosesItsWav() throws Exception {
        activateAndInit(WORD);
        page.mic(VOICE);
        page.call("AIEngine", "start", WORD_START, 0.5);

        // Released about 0.5 s into the 3 s recording.
        assertEquals("ok OK", engine("release", "[]"));

        // Exactly one WAV, and release must have filled in its header sizes.
        File[] wavs = page.activity.getExternalFilesDir("record").listFiles((dir, name) -> name.endsWith(".wav"));
        assertEquals(1, wavs.length);
        assertClosedWav(wavs[0]);
    }

    @Test
    public void cancelNeedsAnEngine() throws Exception {
        assertEquals("error 引擎未初始化", engine("cancel", "[]"));
    }

    @Test
    public void playbackPlaysARecordingUntilItEndsAndPlaybackStopStopsIt() throws Exception {
        activateAndInit(WORD);
        // playbackStop before any playback is refused.
        assertEquals("error error status: 录音还没有开始播放", engine("playbackStop", "[]"));
        page.mic(VOICE);
        String recordId = new JSONObject(engine("start", WORD_START).substring(3)).getString("lastRecordId");
        String playback = "[{\"recordId\":\"" + recordId + "\"}]";

        // The 5 s wait covers the whole playback, whose length Page derives from the WAV size, so
        // the final answer comes when it ends.
        assertEquals("ok OK", engine("playback", playback));

        // After 0.3 s the second playback is still running and has no final answer.
        assertNull(page.call("AIEngine", "playback", playback, 0.3));
        assertEquals("ok 1", engine("isReplaying", "[]"));
        page.call("AIEngine", "playbackStop", "[]", 0.2);
        assertEquals("ok 0", engine("isReplaying", "[]"));
    }

    @Test
    public void theStateQueriesAndReleaseNeedAnEngine() throws Exception {
        assertEquals("error engine == null", engine("isInitialized", "[]"));
        assertEquals("error engine == null", engine("isRecording", "[]"));
        assertEquals("error engine == null", engine("isReplaying", "[]"));
        // release before init gives its own message, unlike the "engine == null" of the queries
        // above.
        assertEquals("error 引擎还未初始化", engine("release", "[]"));

        activateAndInit(WORD);
        assertEquals("ok 1", engine("isInitialized", "[]"));
        assertEquals("ok 0", engine("isReplaying", "[]"));
        assertEquals("ok OK", engine("release", "[]"));
        // After release the engine is gone, so the queries fail again.
        assertEquals("error engine == null", engine("isInitialized", "[]"));
    }
}
