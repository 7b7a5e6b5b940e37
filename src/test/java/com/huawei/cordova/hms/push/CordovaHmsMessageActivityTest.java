/*
 * Checks that a tapped push notification, opened as CordovaHmsMessageActivity, finishes at once,
 * relaunches MainActivity and hands its title and body to the HMSPush plugin's onMessageReceived
 * callback. The message is either queued until the page registers that callback or sent straight
 * to a callback already registered. The app from LaunchedApp stays open across both taps, so the
 * same plugin instance sees both.
 */
package com.huawei.cordova.hms.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.solvafen.sosim.LaunchedApp;
import com.solvafen.sosim.MainActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CordovaHmsMessageActivityTest {
    private final LaunchedApp app = new LaunchedApp();

    @After
    public void closeApp() {
        app.close();
    }

    private CordovaHmsMessageActivity tap(String title) {
        Intent intent = new Intent(app.activity, CordovaHmsMessageActivity.class)
                .putExtra("title", title)
                .putExtra("body", "B");
        CordovaHmsMessageActivity activity = Robolectric.buildActivity(CordovaHmsMessageActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
        // The relaunch is read as the next activity the message activity started, which brings the
        // page back to the front.
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        return activity;
    }

    private static JSONObject message(PluginResult result) throws Exception {
        // The callback must be kept, because later taps are sent to the same callback again.
        assertTrue(result.getKeepCallback());
        return new JSONObject(result.getMessage());
    }

    @Test
    public void tappedMessageReachesCallbackNowOrOnceRegistered() throws Exception {
        tap("Queued");

        // The results list stays bound to the callback, so the second tap's message is appended to
        // it without another exec.
        List<PluginResult> results = app.exec("HMSPush", "onMessageReceived", "[]");
        assertEquals(1, results.size());
        JSONObject queued = message(results.get(0));
        assertEquals("Queued", queued.getString("title"));
        assertEquals("B", queued.getString("body"));
        assertTrue(queued.getBoolean("wasTapped"));

        tap("Direct");
        assertEquals(2, results.size());
        JSONObject direct = message(results.get(1));
        assertEquals("Direct", direct.getString("title"));
        assertTrue(direct.getBoolean("wasTapped"));
    }
}
