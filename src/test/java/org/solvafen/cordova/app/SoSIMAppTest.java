/*
 * Drives the SoSIMApp plugin inside the launched app. Its progress, language, badge notification
 * and crash actions are run through exec, and its page and error handling by calling the web view
 * client and chrome client directly. The page checks run on timers, so the tests advance the main
 * looper's clock in whole seconds and answer the health check script themselves through
 * ShadowWebView. Dialogs are read back through ShadowAlertDialog, and page and console events
 * through the log lines under the FirebaseCrashlytics tag. HTTP errors and console messages reach
 * the plugin as the messages that MainActivity.init posts to the plugin manager.
 */
package org.solvafen.cordova.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.ProgressBar;

import com.solvafen.sosim.BuildConfig;
import com.solvafen.sosim.LaunchedApp;
import com.solvafen.sosim.MainActivity;

import cordova.plugins.nativestorage.NativeStorage;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
// Instrumented, so that the plugin's clock is the one the main looper advances.
@Config(instrumentedPackages = "org.solvafen.cordova.app")
public class SoSIMAppTest {
    private static final String ENTRY_PAGE = "file:///android_asset/www/index.html";
    private static final String LANGUAGE_KEY = "com.solvafen.sosim.app-language";

    private final LaunchedApp app = new LaunchedApp();

    @After
    public void closeApp() {
        app.close();
    }

    private ProgressBar progressBar() {
        ViewGroup content = app.activity.findViewById(android.R.id.content);
        // MainActivity.createViews adds the progress bar with addContentView after the web view,
        // so the bar is the content frame's last child.
        return (ProgressBar) content.getChildAt(content.getChildCount() - 1);
    }

    private static void idleSeconds(int seconds) {
        // idleFor advances the main looper's clock and runs every task due within that span, so
        // one second here lets one timed check fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static boolean isError(List<PluginResult> results) {
        // An error answer is exactly one result with ERROR status; any other shape counts as no
        // error.
        return results.size() == 1 && results.get(0).getStatus() == PluginResult.Status.ERROR.ordinal();
    }

    private Locale locale() {
        return app.activity.getResources().getConfiguration().getLocales().get(0);
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static boolean hasRetry(AlertDialog dialog) {
        // The retry button is visible only for errors that may succeed on a reload.
        return dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE;
    }

    private static void dismissDialog() {
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Idling runs the dismissal, so the next scenario starts with no dialog open.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowWebView shadowWebView() {
        return shadowOf(app.webView);
    }

    /** Answers the health check's script as the page would. */
    private void answerHealthCheck(String answer) {
        // The last evaluateJavascript callback must belong to the check script, so answering it
        // plays the page's reply.
        ValueCallback<String> callback = shadowWebView().getLastEvaluatedJavascriptCallback();
        assertTrue(shadowWebView().getLastEvaluatedJavascript().contains("isCordovaReady"));
        callback.onReceiveValue(answer);
    }

    private void pageStarted() {
        // The client's page callbacks are called directly, as the web view would call them during
        // a real load.
        app.webView.getWebViewClient().onPageStarted(app.webView, ENTRY_PAGE, null);
    }

    private void pageFinished() {
        app.webView.getWebViewClient().onPageFinished(app.webView, ENTRY_PAGE);
    }

    @Test
    public void setProgressShowsScaledFractionAndHidesWhenDone() throws Exception {
        app.exec("SoSIMApp", "setProgress", "[0.456]");
        // 0.456 scaled to 100 is 45.6, shown as 46, and the bar stays visible below 100.
        assertEquals(46, progressBar().getProgress());
        assertEquals(View.VISIBLE, progressBar().getVisibility());

        app.exec("SoSIMApp", "setProgress", "[]");
        // With no argument the progress is taken as complete: it is 100 and the bar is hidden.
        assertEquals(100, progressBar().getProgress());
        assertEquals(View.GONE, progressBar().getVisibility());
    }

    @Test
    public void setLanguageStoresLowercaseSwitchesLocaleAndIsReappliedOnResume() throws Exception {
        NativeStorage nativeStorage = (NativeStorage) app.pluginManager.getPlugin("NativeStorage");

        // An unsupported code is rejected with an error, and nothing is written to NativeStorage.
        assertTrue(isError(app.exec("SoSIMApp", "setLanguage", "[\"fr\"]")));
        assertNull(nativeStorage.getItem(LANGUAGE_KEY, true));

        app.exec("SoSIMApp", "setLanguage", "[\"ID\"]");
        // The code is stored in lower case, and the locale asserted afterwards is English.
        assertEquals("id", nativeStorage.getItem(LANGUAGE_KEY, true));
        assertEquals(Locale.ENGLISH, locale());

        app.exec("SoSIMApp", "setLanguage", "[\"tc\"]");
        assertEquals(Locale.TRADITIONAL_CHINESE, locale());

        // The configuration is changed by hand and then pause and resume run; the stored language
        // must come back on resume.
        app.activity.getResources().getConfiguration().setLocale(Locale.FRENCH);
        app.controller.pause().resume();
        assertEquals(Locale.TRADITIONAL_CHINESE, locale());
    }

    @Test
    public void appIconBadgePostsAndRemovesReminderNotification() throws Exception {
        NotificationManager manager = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // A first argument of 0, or a second argument of 1001, makes the call fail, and neither
        // call posts a notification.
        assertTrue(isError(app.exec("SoSIMApp", "showAppIconBadge", "[0, 15, 30, \"Title\", \"Text\", \"\"]")));
        assertTrue(isError(app.exec("SoSIMApp", "showAppIconBadge", "[3, 1001, 30, \"Title\", \"Text\", \"\"]")));
        assertEquals(0, shadowOf(manager).size());

        app.exec("SoSIMApp", "showAppIconBadge", "[3, 15, 30, \"Title\", \"Text\", \"https://shop.carrier.example/x\"]");
        // For these arguments the notification is posted under id 3015. The first argument becomes
        // its number, and a tap reopens MainActivity with the last argument as its data URI.
        Notification notification = shadowOf(manager).getNotification(3015);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, notification.number);
        assertEquals("reminder", notification.getChannelId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(Uri.parse("https://shop.carrier.example/x"), tap.getData());
        assertEquals(10030, shadowOf(notification.contentIntent).getRequestCode());

        // Hiding takes only the second argument, and it removes the same notification.
        app.exec("SoSIMApp", "hideAppIconBadge", "[15]");
        assertNull(shadowOf(manager).getNotification(3015));
    }

    @Test
    public void testCrashThrowsOnUiThread() {
        // The crash is posted to the UI thread, so it is thrown only when the main looper is idled
        // inside the lambda.
        RuntimeException crash = assertThrows(RuntimeException.class, () -> {
            app.exec("SoSIMApp", "testCrash", "[]");
            shadowOf(Looper.getMainLooper()).idle();
        });
        assertEquals("Test Crash", crash.getMessage());
    }

    @Test
    public void pageEventsInjectCssAndRunHealthCheck() {
        pageStarted();
        // The page start is also written to the Crashlytics log.
        assertTrue(LaunchedApp.crashlyticsLog().contains("onPageStarted: " + ENTRY_PAGE));
        idleSeconds(1);
        // The style that turns off text selection is injected one second after the page starts.
        assertTrue(shadowWebView().getLastEvaluatedJavascript().contains("user-select: none"));

        // Healthy page: progress done, no dialog.
        pageFinished();
        idleSeconds(1);
        // After the page finishes, the bar stays visible until the health check is answered.
        assertEquals(View.VISIBLE, progressBar().getVisibility());
        // This answer, with its third value true, ends the checks at once: progress reaches 100
        // and no dialog is shown.
        answerHealthCheck("[true,true,true,false]");
        assertEquals(100, progressBar().getProgress());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Cordova found but never ready: 80 while checking, dialog (1) on the tenth check.
        pageStarted();
        pageFinished();
        // Checks one to nine each get the not-ready answer and keep the bar at 80, with no dialog.
        for (int check = 1; check < 10; check++) {
            idleSeconds(1);
            answerHealthCheck("[true,false,false,false]");
            assertEquals(80, progressBar().getProgress());
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The tenth check gives up: progress goes to 100, and the dialog's message ends with the
        // reason number in brackets.
        idleSeconds(1);
        answerHealthCheck("[true,false,false,false]");
        assertEquals(100, progressBar().getProgress());
        assertTrue(dialogMessage().endsWith("(1)"));
        dismissDialog();

        // Empty #root: dialog (2) on the twentieth check.
        pageStarted();
        pageFinished();
        // Twenty one-second checks pass before this dialog appears, twice as many as in the
        // not-ready case.
        for (int check = 1; check <= 20; check++) {
            idleSeconds(1);
            answerHealthCheck("[true,true,false,true]");
        }
        assertTrue(dialogMessage().endsWith("(2)"));
        dismissDialog();

        // A load of 60 s or more: dialog (3) on the first check.
        pageStarted();
        // Sixty seconds pass between the page start and finish, before the first check runs.
        idleSeconds(60);
        pageFinished();
        idleSeconds(1);
        answerHealthCheck("[true,true,false,false]");
        assertTrue(dialogMessage().endsWith("(3)"));
    }

    @Test
    public void receivedErrorAsksToReloadOnceAndRetryReloads() {
        pageStarted();
        // MainActivity's onReceivedError does nothing, so the dialog checked here is SoSIMApp's.
        app.webView.getWebViewClient().onReceivedError(app.webView, -8, "timeout", ENTRY_PAGE);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        // The message pairs a readable reason with the error code in brackets.
        assertEquals("Connection timed out (-8)", dialogMessage());
        assertTrue(hasRetry(dialog));
        // The same message is also logged, together with the failing URL.
        assertTrue(LaunchedApp.crashlyticsLog().contains("Report Error: [Url: " + ENTRY_PAGE + "] Connection timed out (-8)"));

        app.webView.getWebViewClient().onReceivedError(app.webView, -2, "lookup", ENTRY_PAGE);
        // A second error while the first dialog is showing opens no other dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Retry reloads the web view exactly once.
        assertEquals(1, shadowWebView().getReloadInvocations());

        pageStarted();
        app.webView.getWebViewClient().onReceivedError(app.webView, -12, "bad url", ENTRY_PAGE);
        assertEquals("Malformed URL (-12)", dialogMessage());
        // A malformed URL cannot succeed on a reload, so its dialog has no retry button.
        assertFalse(hasRetry(ShadowAlertDialog.getLatestAlertDialog()));
    }

    private void receiveHttpError(int statusCode, String mimeType) {
        // MainActivity.init forwards only the status code, the MIME type and the URL, so the other
        // request fields only have to satisfy the interface.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://shop.carrier.example/api"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        WebResourceResponse response = new WebResourceResponse(mimeType, "utf-8", statusCode, "Status",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        app.webView.getWebViewClient().onReceivedHttpError(app.webView, request, response);
    }

    @Test
    public void httpErrorsAskToReloadRetryingOnlyWhatCanSucceed() {
        receiveHttpError(503, "text/html");
        assertEquals("The server could not handle the request (503)", dialogMessage());
        // 503 may pass on a later try, so retry is offered; below, 404 will not, so retry is not
        // offered.
        assertTrue(hasRetry(ShadowAlertDialog.getLatestAlertDialog()));
        dismissDialog();

        receiveHttpError(404, "text/plain");
        assertTrue(dialogMessage().endsWith("(404)"));
        assertFalse(hasRetry(ShadowAlertDialog.getLatestAlertDialog()));
        dismissDialog();

        // The failed image opens no dialog, so the count stays at the two dialogs shown before.
        receiveHttpError(500, "image/png");
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void consoleErrorsReachCrashlyticsLog() {
        // The chrome client posts each console message to the plugin manager, and the plugin
        // decides what to log.
        shadowWebView().getWebChromeClient().onConsoleMessage(new ConsoleMessage("boom", "app.js", 3, ConsoleMessage.MessageLevel.ERROR));
        shadowWebView().getWebChromeClient().onConsoleMessage(new ConsoleMessage("hello", "app.js", 4, ConsoleMessage.MessageLevel.LOG));
        List<String> log = LaunchedApp.crashlyticsLog();
        assertTrue(log.contains("Web Console: [Level: ERROR] [File: app.js] [Line: 3] boom"));
        // Messages below ERROR level are not logged.
        assertFalse(log.toString().contains("hello"));
    }

    @Test
    public void exitAppFinishesActivity() throws Exception {
        // exitApp of Cordova's core plugin must finish the activity.
        app.exec("CoreAndroid", "exitApp", "[]");
        assertTrue(app.activity.isFinishing());
    }

    private boolean allowsBridgeOn(String url) {
        // Loading the URL first makes it the web view's current page before the bridge check runs.
        app.webView.loadUrl(url);
        return app.pluginManager.shouldAllowBridgeAccess(url);
    }

    @Test
    public void bridgeAccessOnlyForLocalPagesAndCarrierHosts() {
        assertTrue(allowsBridgeOn(ENTRY_PAGE));
        // .ci/run runs this test again in the store build, which refuses localhost
        assertEquals(!"store".equals(BuildConfig.MY_APP_ENV), allowsBridgeOn("http://localhost/index.html"));
        assertTrue(allowsBridgeOn("https://shop.carrier.example/"));
        assertTrue(allowsBridgeOn("https://simstore.example/"));
        // This host is refused even though its name ends in the letters of an allowed host.
        assertFalse(allowsBridgeOn("https://xcarrier.example/"));
        // The frame's own URL counts, not the allowed page around it; no host is no local page.
        app.webView.loadUrl(ENTRY_PAGE);
        assertFalse(app.pluginManager.shouldAllowBridgeAccess("https://ads.other.example/frame.html"));
        assertFalse(app.pluginManager.shouldAllowBridgeAccess("data:text/html,frame"));
    }
}
