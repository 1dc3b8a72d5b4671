/*
 * Checks that the UmengAnalytics init action registers a receiver for the WeChat callback action
 * and starts an analytics session. It also checks that pausing and resuming the app through Page
 * reach the analytics library. Session times are read from the library's shared preferences, which
 * may not be written yet, so each read polls.
 */
package com.lanvatia.cordova;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import com.lanvatia.example.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The analytics library keeps the first application it is given for the whole process, so this
 * test has a process of its own (surefire forks one per test class).
 */
@RunWith(RobolectricTestRunner.class)
public class UmengAnalyticsSessionTest {
    private Page page;

    @Before
    public void startApp() throws Exception {
        page = new Page(null);
    }

    /**
     * Polls up to 100 rounds of page.idle(50) until the key is nonzero, and answers 0 if it never
     * is, which fails the assertions below.
     */
    private long analytics(String key) throws Exception {
        SharedPreferences config = page.activity.getSharedPreferences("umeng_general_config", 0);
        for (int i = 0; i < 100 && config.getLong(key, 0) == 0; i++) {
            page.idle(50);
        }
        return config.getLong(key, 0);
    }

    @Test
    public void initStartsTheAnalyticsSessionAndPauseAndResumeReachIt() throws Exception {
        page.call("UmengAnalytics", "init", "[]", 0.2);

        boolean registered = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            registered |= wrapper.getIntentFilter().hasAction("com.lanvatia.thirdparty.wechatCallback");
        }
        assertTrue(registered);
        long started = analytics("a_start_time");
        assertTrue(started > 0);

        page.app.pause();
        assertTrue(analytics("a_end_time") >= started);
        page.app.resume();
        // A later start time shows that resume began a new session.
        assertTrue(analytics("a_start_time") > started);
    }
}
