package com.solvafen.sosim;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The app as Robolectric starts it: MainActivity launched, with its web view and plugins. Close it
 * after the test, so that Cordova's load timeout of a page that never finished stays quiet.
 */
public class LaunchedApp {
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();
    public final SystemWebView webView = activity.findViewById(100);
    public final PluginManager pluginManager = webView.getCordovaWebView().getPluginManager();

    /**
     * Runs a plugin action as the page's bridge would and returns the results it answered.
     */
    public List<PluginResult> exec(String service, String action, String args) throws JSONException {
        List<PluginResult> results = new ArrayList<>();
        CallbackContext callback = new CallbackContext("test", webView.getCordovaWebView()) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
                super.sendPluginResult(result);
            }
        };
        pluginManager.getPlugin(service).execute(action, new JSONArray(args), callback);
        return results;
    }

    public static List<String> crashlyticsLog() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseCrashlytics")) {
            messages.add(item.msg);
        }
        return messages;
    }

    public void close() {
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }
}
