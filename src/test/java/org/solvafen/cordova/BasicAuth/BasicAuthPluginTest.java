/*
 * Checks how the BasicAuth plugin answers HTTP auth challenges through the plugin manager. A host
 * on its list gets proceed with the stored credentials; any other host is passed on unanswered.
 */
package org.solvafen.cordova.BasicAuth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvafen.sosim.LaunchedApp;

import org.apache.cordova.ICordovaHttpAuthHandler;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BasicAuthPluginTest {
    private final LaunchedApp app = new LaunchedApp();

    @After
    public void closeApp() {
        app.close();
    }

    @Test
    public void answersChallengesOfListedHostsOnly() {
        List<String> answers = new ArrayList<>();
        ICordovaHttpAuthHandler handler = new ICordovaHttpAuthHandler() {
            public void cancel() {
                answers.add("cancel");
            }

            public void proceed(String username, String password) {
                answers.add(username + ":" + password);
            }
        };
        // True means a plugin handled the challenge; the list shows it called proceed once, with
        // the stored user and password.
        assertTrue(app.pluginManager.onReceivedHttpAuthRequest(app.webView.getCordovaWebView(), handler, "site-one.example", "realm"));
        assertEquals(List.of("user:PLACEHOLDER_PASSWORD"), answers);

        // False means no plugin took the challenge, and the list staying at one entry shows that
        // neither cancel nor proceed was called.
        assertFalse(app.pluginManager.onReceivedHttpAuthRequest(app.webView.getCordovaWebView(), handler, "other.example", "realm"));
        assertEquals(1, answers.size());
    }
}
