/*
 * A Cordova plugin that adapts the app's WebView and watches each page load. execute handles
 * JavaScript calls for progress, language and reminder notifications, and onMessage receives
 * Cordova's page and error events. onPageStarted records the start time and cancels any running
 * check. onPageFinished then starts a once-a-second health check that probes the page with
 * JavaScript until the page is judged loaded or failed. Load errors, HTTP errors and failed health
 * checks all go through askUserToReloadUrl, whose isAskingReloadUrl flag keeps only one dialog
 * open and stops new health checks, and they log to Firebase Crashlytics; canLegallyAccessPlugins
 * decides from a URL's host and the build environment which pages get the native bridge.
 */
package org.solvafen.cordova.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import cordova.plugins.nativestorage.NativeStorage;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoSIMApp extends CordovaPlugin {
    /**
     * Bound to the main looper, so queued probes run on the UI thread, where evaluateJavascript
     * and the dialog must be used.
     */
    Handler healthCheckHandler = new Handler(Looper.getMainLooper());
    /**
     * Counts probes scheduled since the last start, and is reset by startHealthCheck and
     * stopHealthCheck.
     */
    int numOfHealthCheckAttempts = 0;
    /**
     * Set while a reload dialog is showing, and cleared by the dialog's dismiss listener.
     */
    boolean isAskingReloadUrl = false;
    /**
     * The two timestamps bracket the last navigation; the health check treats a gap of 60 seconds
     * or more as a timeout.
     */
    long navigationStartTime = 0;
    long navigationEndTime = 0;

    @Override
    protected void pluginInitialize() {
        if (webView != null) {
            View webviewView = webView.getView();
            if (webviewView instanceof WebView) {
                WebView webview = (WebView) webviewView;
                WebSettings settings = webview.getSettings();
                settings.setTextZoom(100);
            }
        }
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("testCrash")) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Throws on the main thread, producing an uncaught exception there.
                    throw new RuntimeException("Test Crash");
                }
            });
        } else if (action.equals("setProgress")) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // A missing or non-numeric argument defaults to 1, and the value is clamped to
                    // 0..1 and scaled to a percentage: 0.456 becomes 46 and 1.7 becomes 100.
                    double progress = Math.min(1, Math.max(0, args.optDouble(0, 1)));
                    cordova.onProgressChanged((int) Math.round(progress * 100));
                    callbackContext.success();
                }
            });
            return true;
        } else if (action.equals("setLanguage")) {
            String value = args.optString(0, "");
            // Only en, id and tc are accepted, in any case; anything else gets an ERROR result,
            // and returning true sends it to the caller's error callback.
            if (!"en".equalsIgnoreCase(value) && !"id".equalsIgnoreCase(value) && !"tc".equalsIgnoreCase(value)) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                return true;
            }
            final String language = value.toLowerCase();
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    NativeStorage nativeStorage = (NativeStorage) webView.getPluginManager().getPlugin("NativeStorage");
                    // The lowercased code is stored before syncLanguage reads the same key, so the
                    // new language takes effect at once.
                    nativeStorage.setItem("com.solvafen.sosim.app-language", language, true);
                    syncLanguage();
                    callbackContext.success();
                }
            });
            return true;
        } else if (action.equals("showAppIconBadge")) {
            // getInt throws JSONException when any of the first three arguments is missing or not
            // numeric, and that exception leaves execute through its throws clause.
            int badge = args.getInt(0);
            int minutes = args.getInt(1);
            int seconds = args.getInt(2);
            String title = args.optString(3, "");
            String text = args.optString(4, "");
            String bigText = args.optString(5, "");
            // minutes and seconds are offsets into the reminder notification-ID and request-code
            // ranges. For example, minutes 3 is accepted only if MIN_REMINDER_NOTIFICATION_ID + 3
            // stays at or below the maximum, so each offset maps to its own slot; badge must be
            // positive.
            if (badge <= 0 || minutes < 0 || minutes + NotificationUtils.MIN_REMINDER_NOTIFICATION_ID > NotificationUtils.MAX_REMINDER_NOTIFICATION_ID
                    || seconds < 0 || seconds + NotificationUtils.MIN_REMINDER_REQUEST_CODE > NotificationUtils.MAX_REMINDER_REQUEST_CODE) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                return true;
            }
            NotificationUtils.showReminderNotification(cordova.getContext(), NotificationUtils.MIN_REMINDER_NOTIFICATION_ID + minutes,
                    NotificationUtils.MIN_REMINDER_REQUEST_CODE + seconds, title, text, bigText, badge);
            callbackContext.success();
        } else if (action.equals("hideAppIconBadge")) {
            int minutes = args.getInt(0);
            if (minutes < 0 || minutes + NotificationUtils.MIN_REMINDER_NOTIFICATION_ID > NotificationUtils.MAX_REMINDER_NOTIFICATION_ID) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                return true;
            }
            // Uses the same offset-to-ID mapping as showAppIconBadge, so passing the same minutes
            // value removes the notification it created.
            NotificationUtils.removeReminderNotification(cordova.getContext(), NotificationUtils.MIN_REMINDER_NOTIFICATION_ID + minutes);
            callbackContext.success();
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Cancels queued probes so the handler runs no checks after the plugin is destroyed.
        stopHealthCheck();
        super.onDestroy();
    }

    @Override
    public Object onMessage(String id, Object data) {
        if ("onPageStarted".equals(id)) {
            FirebaseCrashlytics.getInstance().log("onPageStarted: " + data);
            navigationStartTime = System.currentTimeMillis();
            // Cancels the previous page's checks. The look-and-feel script is posted on its own
            // handler one second later, so stopHealthCheck does not cancel it.
            stopHealthCheck();
            View webviewView = webView.getView();
            if (webviewView instanceof WebView) {
                WebView webview = (WebView) webviewView;
                injectNativeLookAndFeelCSS(webview);
                webview.requestFocus();
            }
        } else if ("onPageFinished".equals(id)) {
            FirebaseCrashlytics.getInstance().log("onPageFinished: " + data);
            navigationEndTime = System.currentTimeMillis();
            // No check starts while a reload dialog is open; a later page finish, after the dialog
            // has closed, starts checks again.
            if (!isAskingReloadUrl) {
                startHealthCheck();
            }
        } else if ("exit".equals(id)) {
            cordova.getActivity().finish();
            // Returning this marks the exit message as handled.
            return this;
        } else if ("onReceivedError".equals(id)) {
            boolean canAskToReloadUrl = true;
            Activity activity = cordova.getActivity();
            Resources resources = activity.getResources();
            String packageName = activity.getPackageName();
            // data is expected to be a JSONObject with errorCode, description and url; missing
            // fields default to 0 and empty strings.
            JSONObject error = (JSONObject) data;
            int code = error.optInt("errorCode", 0);
            String message = error.optString("description", "");
            String url = error.optString("url", "");
            // Known WebViewClient error codes get a fixed English message, and any other code
            // keeps the description from the event. Malformed URLs, unsupported schemes and Safe
            // Browsing blocks clear canAskToReloadUrl, so their dialog has no Retry button.
            switch (code) {
                case WebViewClient.ERROR_AUTHENTICATION:
                    message = "User authentication failed on server";
                    break;
                case WebViewClient.ERROR_BAD_URL:
                    canAskToReloadUrl = false;
                    message = "Malformed URL";
                    break;
                case WebViewClient.ERROR_CONNECT:
                    message = "Failed to connect to the server";
                    break;
                case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                    message = "Failed to perform SSL handshake";
                    break;
                case WebViewClient.ERROR_FILE:
                    message = "Generic file error";
                    break;
                case WebViewClient.ERROR_FILE_NOT_FOUND:
                    message = "File not found";
                    break;
                case WebViewClient.ERROR_HOST_LOOKUP:
                    message = "Server or proxy hostname lookup failed";
                    break;
                case WebViewClient.ERROR_IO:
                    message = "Failed to read or write to the server";
                    break;
                case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                    message = "User authentication failed on proxy";
                    break;
                case WebViewClient.ERROR_TIMEOUT:
                    message = "Connection timed out";
                    break;
                case WebViewClient.ERROR_REDIRECT_LOOP:
                    message = "Too many redirects";
                    break;
                case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
                    message = "Unsupported authentication scheme (not basic or digest)";
                    break;
                case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
                    canAskToReloadUrl = false;
                    message = "Unsupported URI scheme";
                    break;
                case WebViewClient.ERROR_UNKNOWN:
                    message = "Generic error";
                    break;
                case WebViewClient.ERROR_TOO_MANY_REQUESTS:
                    message = "Too many requests during this load";
                    break;
                case WebViewClient.ERROR_UNSAFE_RESOURCE:
                    canAskToReloadUrl = false;
                    message = "Resource load was canceled by Safe Browsing";
                    break;
            }

            // The numeric code is always appended, so the dialog and the log show which code
            // occurred even when the text is generic.
            message = message + " (" + code + ")";

            // getIdentifier returns 0 when the app has no string named Error, and getString then
            // throws Resources.NotFoundException, so the app must define this string.
            String title = resources.getString(resources.getIdentifier("Error", "string", packageName));
            // allowCancel is true here, so the dialog offers Cancel or Leave depending on the
            // history, plus Retry when canAskToReloadUrl holds.
            askUserToReloadUrl(url, title, message, true, canAskToReloadUrl);
            logErrorToFirebase(message);
            FirebaseCrashlytics.getInstance().recordException(new WebViewProvisionalNavigationException(message));
            return this;
        } else if ("onReceivedHttpError".equals(id)) {
            Activity activity = cordova.getActivity();
            Resources resources = activity.getResources();
            String packageName = activity.getPackageName();
            JSONObject error = (JSONObject) data;
            // A missing statusCode counts as 400, so it still passes the 400-and-above test.
            int code = error.optInt("statusCode", 400);
            String mime = error.optString("mimeType", "");
            String url = error.optString("url", "");
            // Only error responses whose MIME type is a substring of text/html or text/plain raise
            // a dialog. text/html matches, while image/png and application/json are ignored, so
            // failed images or API calls alone do not interrupt the user.
            if (code >= 400 && ("text/html".contains(mime) || "text/plain".contains(mime))) {
                String title = resources.getString(resources.getIdentifier("Error", "string", packageName));
                String message = resources.getString(resources.getIdentifier("server_error", "string", packageName)) + " (" + code + ")";
                // && binds tighter than ||, so Retry is offered for 500–599, 408 and 429: a 404
                // shows the dialog without Retry and a 503 with it.
                boolean canRetry = code >= 500 && code <= 599 || code == 408 || code == 429;
                askUserToReloadUrl(url, title, message, true, canRetry);
                logErrorToFirebase(message);
                FirebaseCrashlytics.getInstance().recordException(new WebViewHttpException(message));
            }
            return this;
        } else if ("onConsoleMessage".equals(id)) {
            try {
                // The cast throws for unexpected data, and the catch stops such an event from
                // leaving onMessage; only ERROR-level messages are forwarded to the Crashlytics
                // log.
                ConsoleMessage consoleMessage = (ConsoleMessage) data;
                ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();
                if (level == ConsoleMessage.MessageLevel.ERROR) {
                    String message = (
                        "Web Console: " +
                        "[Level: " + level + "]" +
                        " [File: " + consoleMessage.sourceId() + "]" +
                        " [Line: " + consoleMessage.lineNumber() + "]" +
                        " " + consoleMessage.message()
                    );
                    FirebaseCrashlytics.getInstance().log(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private void askUserToReloadUrl(String failedUrl, String title, String message, boolean allowCancel, boolean allowRetry) {
        // Shows at most one dialog at a time: a call while isAskingReloadUrl is set is dropped,
        // message and all.
        if (isAskingReloadUrl) {
            return;
        }
        final Activity activity = cordova.getActivity();
        Resources resources = activity.getResources();
        String packageName = activity.getPackageName();

        // Checks the current history entry and the one before it for the app's local start page
        // under /www/index.html. With an empty history getCurrentIndex is -1, and the loop body
        // never runs.
        WebView webview = (WebView) webView.getEngine().getView();
        WebBackForwardList list = webview.copyBackForwardList();
        int idx = list.getCurrentIndex();
        boolean hasAppEntryPoint = false;
        for (int i = idx, last = Math.max(0, idx - 1); i >= last; i--) {
            String pageUrl = list.getItemAtIndex(i).getUrl();
            if (
                pageUrl.startsWith("file:///") &&
                pageUrl.endsWith("/www/index.html")
            ) {
                hasAppEntryPoint = true;
                break;
            }
        }

        // showLeave and showCancel are exact opposites, so exactly one negative button is set.
        // Leave appears when the user may not cancel or the start page is at most one step back,
        // and Cancel otherwise. For example, a network error on a remote page opened directly
        // gives Cancel and Retry, while a health-check failure (allowCancel false) gives Leave and
        // Retry.
        boolean showLeave = !allowCancel || hasAppEntryPoint;
        boolean showCancel = allowCancel && !hasAppEntryPoint;
        boolean showLeaveInstead = !showLeave && !showCancel && !allowRetry;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(title);
        builder.setMessage(message);
        // Not cancelable, so the dialog closes only through a button, and each button dismisses it
        // and fires the listener below.
        builder.setCancelable(false);

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Clears the guard on every dismissal, whichever button was pressed.
                isAskingReloadUrl = false;
            }
        });

        if (showLeave || showLeaveInstead) {
            builder.setNegativeButton(resources.getIdentifier("Leave", "string", packageName), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Leave finishes the activity rather than navigating back.
                    activity.finish();
                }
            });
        }

        if (showCancel) {
            // Cancel only closes the dialog and leaves the failed page as it is.
            builder.setNegativeButton(resources.getIdentifier("Cancel", "string", packageName), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }

        if (allowRetry) {
            // Retry reloads the WebView's current entry, and the page events of that reload start
            // a fresh health check.
            builder.setPositiveButton(resources.getIdentifier("Retry", "string", packageName), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ((WebView) webView.getEngine().getView()).reload();
                }
            });
        }

        // The flag is set before show, so events that arrive while the dialog is up are ignored by
        // both this method and onPageFinished.
        isAskingReloadUrl = true;
        builder.show();
    }

    private void performHealthCheck() {
        // The activity is checked both before evaluating and inside the callback, because the
        // result arrives asynchronously and the activity may finish in between.
        Activity activity = cordova.getActivity();
        if (isActivityDead(activity)) {
            stopHealthCheck();
            return;
        }

        // Reports whether Cordova is present and ready, whether the page is non-HTTP and whether #root is empty
        webView.getEngine().evaluateJavascript(
            "(function() {" +
            "    var isCordovaFound = !!(window.cordova);" +
            "    var isCordovaReady = !!(window.cordova && window.cordova.require('cordova/channel').onDeviceReady.state === 2);" +
            "    var isNonHttp = window.location.protocol != 'http:' && window.location.protocol != 'https:';" +
            "    var rootElement = window.document.getElementById('root');" +
            "    var hasEmptyRootElement = rootElement != null && rootElement.childElementCount == 0;" +
            "    return [isCordovaFound, isCordovaReady, isNonHttp, hasEmptyRootElement];" +
            "})()",
            new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String result) {
                    Activity activity = cordova.getActivity();
                    if (isActivityDead(activity)) {
                        stopHealthCheck();
                        return;
                    }
                    boolean isCordovaFound = false;
                    boolean isCordovaReady = false;
                    boolean isNonHttp = false;
                    boolean hasEmptyRootElement = false;
                    try {
                        // evaluateJavascript delivers the returned array as JSON text such as
                        // [true,true,false,false]. If parsing fails, every flag stays false.
                        JSONArray values = new JSONArray(result);
                        int i = 0;
                        isCordovaFound = values.optBoolean(i++, false);
                        isCordovaReady = values.optBoolean(i++, false);
                        isNonHttp = values.optBoolean(i++, false);
                        hasEmptyRootElement = values.optBoolean(i++, false);
                    }
                    catch (JSONException e) {}
                    // cordovaFailed counts only on pages allowed bridge access, and htmlFailed
                    // means an http(s) page with Cordova present but an empty #root. timedout
                    // compares the fixed start and finish times of the last navigation, so a page
                    // that took 60 seconds or more to finish fails on the first probe.
                    boolean cordovaFailed = isCordovaFound && !isCordovaReady && canLegallyAccessPlugins(webView.getUrl());
                    boolean htmlFailed = isCordovaFound && !isNonHttp && hasEmptyRootElement;
                    boolean timedout = !isNonHttp && (navigationEndTime - navigationStartTime) >= 60 * 1000;
                    // With no failure condition the page counts as loaded: progress is completed
                    // and the checks stop.
                    if (!cordovaFailed && !htmlFailed && !timedout) {
                        cordova.onProgressChanged(100);
                        stopHealthCheck();
                        return;
                    }
                    // Failures get grace periods measured in probes about a second apart:
                    // cordovaFailed gives up at the 10th probe, htmlFailed at the 20th, and a
                    // timeout at once. For example, a page whose Cordova never becomes ready shows
                    // the dialog about ten seconds after it finished.
                    if (timedout || cordovaFailed && numOfHealthCheckAttempts >= 10 || htmlFailed && numOfHealthCheckAttempts >= 20) {
                        Resources resources = activity.getResources();
                        String packageName = activity.getPackageName();
                        cordova.onProgressChanged(100);
                        stopHealthCheck();
                        // When several conditions hold, cordovaFailed is reported first, then
                        // timeout, then empty HTML; the suffix (1), (3) or (2) tells them apart in
                        // the shared message.
                        if (cordovaFailed) {
                            String title = resources.getString(resources.getIdentifier("Error", "string", packageName));
                            String message = resources.getString(resources.getIdentifier("an_internal_operation_could_not_be_completed", "string", packageName)) + " (1)";
                            // allowCancel is false, so this dialog offers only Leave and Retry.
                            askUserToReloadUrl(null, title, message, false, true);
                            logErrorToFirebase(message);
                            FirebaseCrashlytics.getInstance().recordException(new WebViewCordovaInitException(message));
                        } else if (timedout) {
                            String title = resources.getString(resources.getIdentifier("Error", "string", packageName));
                            String message = resources.getString(resources.getIdentifier("an_internal_operation_could_not_be_completed", "string", packageName)) + " (3)";
                            askUserToReloadUrl(null, title, message, false, true);
                            logErrorToFirebase(message);
                            FirebaseCrashlytics.getInstance().recordException(new WebViewNavigationTimeoutException(message));
                        } else if (htmlFailed) {
                            String title = resources.getString(resources.getIdentifier("Error", "string", packageName));
                            String message = resources.getString(resources.getIdentifier("an_internal_operation_could_not_be_completed", "string", packageName)) + " (2)";
                            askUserToReloadUrl(null, title, message, false, true);
                            logErrorToFirebase(message);
                            FirebaseCrashlytics.getInstance().recordException(new WebViewEmptyHtmlBodyException(message));
                        }
                        return;
                    }
                    // Still waiting, so progress is held at 80 and another probe is queued.
                    cordova.onProgressChanged(80);
                    scheduleNextHealthCheck();
                }
            }
        );
    }

    private void startHealthCheck() {
        // Resets the counter so each finished page gets its full number of attempts; the first
        // probe runs one second later.
        numOfHealthCheckAttempts = 0;
        scheduleNextHealthCheck();
    }

    private void stopHealthCheck() {
        // A null token removes every pending callback on this handler, which means all queued
        // probes.
        healthCheckHandler.removeCallbacksAndMessages(null);
        numOfHealthCheckAttempts = 0;
    }

    private void scheduleNextHealthCheck() {
        // Incrementing before posting makes the counter equal the number of probes scheduled, and
        // removing pending callbacks first keeps at most one probe queued.
        numOfHealthCheckAttempts += 1;
        healthCheckHandler.removeCallbacksAndMessages(null);
        healthCheckHandler.postDelayed(new Runnable() {
            public void run() {
                performHealthCheck();
            }
        }, 1000);
    }

    private boolean isActivityDead(Activity activity) {
        // A missing, destroyed or finishing activity counts as dead, and that stops the checks.
        if (activity == null) {
            return true;
        }
        return activity.isDestroyed() || activity.isFinishing();
    }

    private void injectNativeLookAndFeelCSS(final WebView v) {
        // After a one-second delay, adds a style sheet that turns off text selection, tap
        // highlight, the long-press callout and image or link dragging, and rewrites every
        // viewport meta tag. A tag with width=device-width gets all scale limits pinned to
        // initial-scale, or to 1 when that is absent or not a number, plus user-scalable=no. For
        // example, 'width=device-width, initial-scale=1.5' becomes
        // 'width=device-width,initial-scale=1.5,maximum-scale=1.5,minimum-scale=1.5,user-scalable=no'.
        // The script runs at once if the DOM is already parsed, and otherwise on DOMContentLoaded.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                v.evaluateJavascript(
                    "(function() {" +
                    "    function todo() {" +
                    "        var style = document.createElement('style');" +
                    "        style.textContent = 'body { -webkit-user-select: none; moz-user-select: none; -ms-user-select: none; user-select: none; -webkit-tap-highlight-color: rgba(0,0,0,0); -webkit-touch-callout: none; }';" +
                    "        style.textContent += 'img, a { -webkit-user-drag: none; user-drag: none; }';" +
                    "        document.head.appendChild(style);" +
                    "        var viewports = document.querySelectorAll('meta[name=viewport]');" +
                    "        for (var j = 0; j < viewports.length; j++) {" +
                    "            var viewport = viewports[j];" +
                    "            var viewportContent = viewport.getAttribute('content') || '';" +
                    "            var viewportAttributes = viewportContent.split(',');" +
                    "            var viewportObject = {};" +
                    "            for (var i = 0; i < viewportAttributes.length; i++) {" +
                    "                var keyValue = viewportAttributes[i].trim().split('=');" +
                    "                if (keyValue.length > 0) {" +
                    "                    var key = keyValue[0].trim();" +
                    "                    var value = (keyValue.length > 1) ? keyValue[1].trim() : '';" +
                    "                    viewportObject[key] = value;" +
                    "                }" +
                    "            }" +
                    "            if (viewportObject['width'] === 'device-width') {" +
                    "                var initialScale = parseFloat(viewportObject['initial-scale']);" +
                    "                var scale = isNaN(initialScale) ? 1 : initialScale;" +
                    "                viewportObject['initial-scale'] = '' + scale;" +
                    "                viewportObject['maximum-scale'] = '' + scale;" +
                    "                viewportObject['minimum-scale'] = '' + scale;" +
                    "                viewportObject['user-scalable'] = 'no';" +
                    "            }" +
                    "            var viewportKeys = Object.keys(viewportObject);" +
                    "            viewportAttributes = [];" +
                    "            for (var i = 0; i < viewportKeys.length; i++) {" +
                    "                var key = viewportKeys[i];" +
                    "                var value = viewportObject[key];" +
                    "                var keyValue = key + '=' + value;" +
                    "                viewportAttributes.push(keyValue);" +
                    "            }" +
                    "            var viewportContent = viewportAttributes.join(',');" +
                    "            viewport.setAttribute('content', viewportContent);" +
                    "        }" +
                    "    }" +
                    "    if (document.readyState === 'complete' || document.readyState === 'interactive') {" +
                    "        todo();" +
                    "    } else {" +
                    "        window.addEventListener('DOMContentLoaded', todo);" +
                    "    }" +
                    "})();", null);
            }
        }, 1000);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Start, resume and configuration changes each apply the stored language again, so the
        // app's resources use it after each of these events.
        syncLanguage();
    }

    @Override
    public void onResume(final boolean multitasking) {
        super.onResume(multitasking);
        syncLanguage();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        syncLanguage();
    }

    private void syncLanguage() {
        // Does nothing when NativeStorage is absent or no language has been stored. en and id
        // select English, and any other stored value, such as tc, selects Traditional Chinese. The
        // locale is written into the activity's resource configuration, so it affects strings
        // looked up afterwards, such as the dialog titles.
        NativeStorage nativeStorage = (NativeStorage) webView.getPluginManager().getPlugin("NativeStorage");
        if (nativeStorage != null) {
            String language = nativeStorage.getItem("com.solvafen.sosim.app-language", true);
            if (language != null) {
                Resources resources = cordova.getActivity().getResources();
                Configuration configuration = resources.getConfiguration();
                Locale requestedLocale;
                if ("en".equalsIgnoreCase(language)) {
                    requestedLocale = Locale.ENGLISH;
                } else if ("id".equalsIgnoreCase(language)) {
                    requestedLocale = Locale.ENGLISH;
                } else {
                    requestedLocale = Locale.TRADITIONAL_CHINESE;
                }
                configuration.setLocale(requestedLocale);
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            }
        }
    }

    private void logErrorToFirebase(String message) {
        // Prefixes the message with the WebView's current URL before adding it to the Crashlytics
        // log. It records no exception itself, so callers pair it with recordException.
        message = (
            "Report Error: " +
            "[Url: " + webView.getUrl() + "]" +
            " " + message
        );
        FirebaseCrashlytics.getInstance().log(message);
    }

    @Override
    public Boolean shouldAllowBridgeAccess(String url) {
        // Cordova consults this for a URL to decide whether pages there may call native plugins.
        return canLegallyAccessPlugins(url);
    }

    private boolean canLegallyAccessPlugins(String url) {
        String host = getHostOfUrl(url);
        // Local pages: file URLs with no host, or localhost outside the store build
        boolean isLocalHost = (host == null || host.isEmpty()) && url != null && url.startsWith("file://");
        // getBuildConfigMyAppEnv returns null when BuildConfig cannot be read, and null does not
        // equal store, so localhost is then accepted too.
        if (!"store".equals(getBuildConfigMyAppEnv())) {
            isLocalHost = isLocalHost || "localhost".equals(host);
        }
        // Remote pages qualify when their host is one of the two root domains or any subdomain of
        // them, such as shop.carrier.example.
        return isLocalHost ||
            getSubdomainOfUrlWithRootDomain(url, "carrier.example") != null ||
            getSubdomainOfUrlWithRootDomain(url, "simstore.example") != null;
    }

    /**
     * Any parse failure is reported as no host, which canLegallyAccessPlugins treats as local only
     * for a file URL.
     */
    private static String getHostOfUrl(String url) {
        try {
            return Uri.parse(url).getHost();
        } catch (Exception e) {
            return null;
        }
    }

    private static String getSubdomainOfUrlWithRootDomain(String url, String rootDomain) {
        // Returns null when the host is neither rootDomain nor below it, an empty string for an
        // exact match, and otherwise the prefix with its trailing dot: a.b.simstore.example gives
        // 'a.b.'. The optional group must end in a dot, so xsimstore.example does not match, and
        // Pattern.quote keeps the dots in rootDomain literal.
        if (rootDomain == null || rootDomain.length() == 0) {
            return null;
        }

        String host = getHostOfUrl(url);
        if (host == null || host.length() == 0) {
            return null;
        }

        host = host.toLowerCase();
        String pattern = "^(.*\\.)?" + Pattern.quote(rootDomain) + "$";
        Matcher matcher = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(host);
        if (!matcher.matches()) {
            return null;
        }

        String subdomain = matcher.group(1);
        if (subdomain != null) {
            return subdomain;
        } else {
            return "";
        }
    }

    private String getBuildConfigMyAppEnv() {
        // Finds the app's generated BuildConfig class from the package name at run time and reads
        // its static MY_APP_ENV field by reflection; any lookup failure is printed and gives null.
        try {
            Context appContext = cordova.getContext();
            String clazzName = appContext.getPackageName() + ".BuildConfig";
            Class<?> clazz = Class.forName(clazzName);
            Field field = clazz.getDeclaredField("MY_APP_ENV");
            return (String) field.get(null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Separate exception types give each failure kind its own name in Crashlytics; they are passed
     * to recordException, not thrown. This one marks load errors reported through onReceivedError.
     */
    class WebViewProvisionalNavigationException extends RuntimeException {
        public WebViewProvisionalNavigationException(String label) {
            super(label);
        }
    }

    /**
     * Recorded for HTML or text HTTP error responses that raise the reload dialog.
     */
    class WebViewHttpException extends RuntimeException {
        public WebViewHttpException(String label) {
            super(label);
        }
    }

    /**
     * Recorded when Cordova is present but never becomes ready within ten probes.
     */
    class WebViewCordovaInitException extends RuntimeException {
        public WebViewCordovaInitException(String label) {
            super(label);
        }
    }

    /**
     * Recorded when the last navigation took 60 seconds or more from start to finish.
     */
    class WebViewNavigationTimeoutException extends RuntimeException {
        public WebViewNavigationTimeoutException(String label) {
            super(label);
        }
    }

    /**
     * Recorded when #root is still empty on an http(s) page after twenty probes.
     */
    class WebViewEmptyHtmlBodyException extends RuntimeException {
        public WebViewEmptyHtmlBodyException(String label) {
            super(label);
        }
    }
}
