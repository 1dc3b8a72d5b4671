package com.lanvatia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.lanvatia.student.langyue.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the web page and the device under Robolectric: starts the app, opens Cordova's bridge as
 * cordova.js does, and calls the plugins through it.
 */
public class Page {
    private static final String URL = "file:///android_asset/www/index.html";
    /**
     * 16000 samples a second, one channel, two bytes a sample: 16000 × 1 × 2 = 32000 bytes, as
     * AiUtil's WAV header states.
     */
    private static final int MIC_BYTES_PER_SECOND = 32000;

    public final ActivityController<MainActivity> app;
    public final MainActivity activity;
    private final ExposedJsApi bridge;
    private final int secret;
    private final PrintStream out;
    /** The last answer of each callback, "ok PAYLOAD" or "error PAYLOAD". */
    private final Map<String, String> answers = new HashMap<String, String>();
    private final List<String> finished = new ArrayList<String>();
    private final List<String> scripts = new ArrayList<String>();
    /**
     * mic sets these and readMic reads them, and readMic can run on another thread than the caller
     * of mic, hence volatile.
     */
    private volatile byte[] micPcm = new byte[0];
    private volatile int micPosition;
    private int calls;
    private String lastCallbackId;

    /** @param out where each call and message is printed, or null */
    public Page(PrintStream out) throws Exception {
        this.out = out;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Playback durations come from the files the app wrote, so a playback lasts as long as its
        // recording.
        ShadowMediaPlayer.setMediaInfoProvider(this::mediaInfo);
        // Every AudioRecord read is served from the WAV given to mic.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                return readMic(data, offset, size);
            }
        });
        app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
        WebView webView = activity.findViewById(100);
        // Only the string result is read, so the listener does nothing.
        JsPromptResult prompt = new JsPromptResult(result -> { });
        // The same prompt cordova.js sends to open the bridge; its result is the number that every
        // exec and retrieveJsMessages must pass back.
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, URL, "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    /** The microphone delivers this 16 kHz mono 16-bit WAV from now on, at its real rate, then silence. */
    public void mic(File wav) throws IOException {
        RandomAccessFile file = new RandomAccessFile(wav, "r");
        // Skips the 44-byte header that AiUtil.fopen writes; the rest is raw PCM.
        byte[] pcm = new byte[(int) file.length() - 44];
        file.seek(44);
        file.readFully(pcm);
        file.close();
        micPosition = 0;
        micPcm = pcm;
    }

    private int readMic(byte[] data, int offset, int size) {
        try {
            // Reading takes as long as the audio it returns, e.g. 3200 bytes sleep 100 ms, so
            // recordings run at real speed. An interrupt returns 0 bytes.
            Thread.sleep(size * 1000L / MIC_BYTES_PER_SECOND);
        } catch (InterruptedException e) {
            return 0;
        }
        byte[] pcm = micPcm;
        // Past the end the position keeps growing and start is clamped, so every later read is all
        // zeros, i.e. silence.
        int start = Math.min(micPosition, pcm.length);
        int end = Math.min(start + size, pcm.length);
        System.arraycopy(pcm, start, data, offset, end - start);
        Arrays.fill(data, offset + end - start, offset + size, (byte) 0);
        micPosition = start + size;
        // Always the full size asked for, never a short read.
        return size;
    }

    /** Playback of a file that exists succeeds and lasts as long as its audio. */
    private ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        for (File file : files(activity.getExternalFilesDir(null))) {
            if (DataSource.toDataSource(file.getPath()).equals(source)) {
                // Duration in ms of the data after the header, e.g. a 32044-byte file gives (32000
                // × 1000) / 32000 = 1000 ms.
                return new ShadowMediaPlayer.MediaInfo((int) ((file.length() - 44) * 1000 / MIC_BYTES_PER_SECOND), 0);
            }
        }
        return null;
    }

    /**
     * Calls the plugin as cordova.exec does, then waits up to the given seconds, ending early once
     * the call's callback has its final answer.
     *
     * @return that answer, "ok PAYLOAD" or "error PAYLOAD", or null when there was none
     */
    public String call(String service, String action, String args, double seconds) throws Exception {
        // The service name plus a counter, so ids never repeat within one Page.
        lastCallbackId = service + (++calls);
        print("> " + service + " " + action + " " + args);
        // exec's return may already hold queued messages, in the same format as
        // retrieveJsMessages.
        receive(bridge.exec(secret, service, action, lastCallbackId, args));
        return await(lastCallbackId, seconds);
    }

    /** Waits up to the given seconds for the callback's final answer, and returns it or null. */
    public String await(String callbackId, double seconds) throws Exception {
        long deadline = System.nanoTime() + (long) (seconds * 1e9);
        while (!finished.contains(callbackId) && System.nanoTime() < deadline) {
            // Checks every 20 ms, so a wait can run up to one round past the answer.
            idle(20);
        }
        // An answer that kept its callback open is not final, and gives null here though answers
        // holds it.
        return finished.contains(callbackId) ? answers.get(callbackId) : null;
    }

    /** The callback id of the latest call. */
    public String lastCallbackId() {
        return lastCallbackId;
    }

    public String call(String service, String action, String args) throws Exception {
        return call(service, action, args, 3);
    }

    /** Lets the app run for the given milliseconds of real and device time. */
    public void idle(long millis) throws Exception {
        Intent started;
        // Activities the app started are built and set up so they run, before time moves on.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            Robolectric.buildActivity(type, started).setup();
        }
        // Device time on the main looper and real time both advance, so work on other threads,
        // such as recording, keeps pace with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(millis);
        String messages;
        // Drains the queue until nothing is left.
        while ((messages = bridge.retrieveJsMessages(secret, false)) != null && !messages.isEmpty()) {
            receive(messages);
        }
    }

    /** JavaScript that native code sent to the page so far. */
    public List<String> scripts() {
        return scripts;
    }

    /** Decodes messages as cordova.js does: "LENGTH MESSAGE" each, "*" when more are pending. */
    private void receive(String messages) throws Exception {
        int at = 0;
        // "*" means more messages are pending; the next retrieveJsMessages fetches them.
        while (messages != null && at < messages.length() && messages.charAt(at) != '*') {
            int space = messages.indexOf(' ', at);
            // E.g. "17 S01 AIEngine1 sOK": length 17, message "S01 AIEngine1 sOK", answer "ok OK"
            // for AIEngine1.
            int end = space + 1 + Integer.parseInt(messages.substring(at, space));
            String message = messages.substring(space + 1, end);
            at = end;
            // A message starting with J is JavaScript for the page, not an answer to a callback.
            if (message.charAt(0) == 'J') {
                scripts.add(message.substring(1));
                print("< js " + message.substring(1));
                continue;
            }
            int idStart = message.indexOf(' ') + 1;
            int idEnd = message.indexOf(' ', idStart);
            String callbackId = message.substring(idStart, idEnd);
            // Only S counts as success; any other status letter is reported as an error.
            String answer = (message.charAt(0) == 'S' ? "ok " : "error ") + payload(message.substring(idEnd + 1));
            answers.put(callbackId, answer);
            // The second character is the keep-callback flag; 0 means no more answers for this id.
            if (message.charAt(1) == '0') {
                finished.add(callbackId);
            }
            print("< " + answer.replaceFirst(" ", " " + callbackId + " "));
        }
    }

    private static String payload(String encoded) {
        // The first character tags the type: s string, n number, t and f booleans, N null. Other
        // kinds come back as they are, tag included.
        switch (encoded.charAt(0)) {
            case 's':
            case 'n':
                return encoded.substring(1);
            case 't':
                return "true";
            case 'f':
                return "false";
            case 'N':
                return "null";
            default:
                return encoded;
        }
    }

    /** Prints each file under the app's external files directory, with its size. */
    public void printFiles() {
        File root = activity.getExternalFilesDir(null);
        for (File file : files(root)) {
            // The path relative to the external files directory, then the size in bytes.
            print("= " + root.toURI().relativize(file.toURI()).getPath() + " " + file.length());
        }
    }

    public static List<File> files(File dir) {
        List<File> files = new ArrayList<File>();
        // A missing directory or one that cannot be listed gives an empty list.
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            // Sorted so the output order is the same on every run; subdirectories are listed in
            // place, depth first.
            Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory()) {
                    files.addAll(files(child));
                } else {
                    files.add(child);
                }
            }
        }
        return files;
    }

    private void print(String line) {
        if (out != null) {
            out.println(line);
        }
    }
}
