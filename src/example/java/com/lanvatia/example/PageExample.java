package com.lanvatia.example;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the calls file named by the system property "calls" through the page and prints
 * each call, each message that reaches the page, and the files the app wrote.
 */
@RunWith(RobolectricTestRunner.class)
public class PageExample {
    @Test
    public void run() throws Exception {
        // The "calls" property must be set. mic files are looked up next to the calls file.
        File callsFile = new File(System.getProperty("calls"));
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(callsFile.toPath()), StandardCharsets.UTF_8));
        Page page = new Page(System.out);
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            // Set before the call so that the call's recording reads this audio.
            if (call.has("mic")) {
                page.mic(new File(callsFile.getParentFile(), call.getString("mic")));
            }
            page.call(call.getString("service"), call.getString("action"), call.getJSONArray("args").toString(),
                    call.optDouble("wait", 3));
        }
        page.printFiles();
    }
}
