/*
 * Stand-in for the HMS push Cordova plugin (its served npm version lacks
 * addMessageToNotificationStack): the members the app calls, and the page's registration of its
 * notification callback, which receives the messages queued until then.
 */
package com.huawei.cordova.hms.push;

import android.content.Context;
import android.os.Bundle;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class HMSPush extends CordovaPlugin {
    private static Context applicationContext;
    private static CallbackContext notificationCallbackContext;
    private static final List<Bundle> notificationStack = new ArrayList<>();

    @Override
    protected void pluginInitialize() {
        applicationContext = cordova.getContext().getApplicationContext();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if (!"onMessageReceived".equals(action)) {
            return false;
        }
        notificationCallbackContext = callbackContext;
        for (Bundle msg : notificationStack) {
            sendMessage(msg, applicationContext);
        }
        notificationStack.clear();
        return true;
    }

    @Override
    public void onDestroy() {
        // The page's callback goes with it; later messages wait for the next registration.
        notificationCallbackContext = null;
    }

    public static Context getStaticApplicationContext() {
        return applicationContext;
    }

    public static CallbackContext getStaticNotificationCallbackContext() {
        return notificationCallbackContext;
    }

    public static void addMessageToNotificationStack(Bundle msg) {
        notificationStack.add(msg);
    }

    /**
     * Hands a message to the registered receivers, and when none handles it, to the page's
     * callback as JSON.
     */
    public static void sendMessage(Bundle msg, Context context) {
        for (CordovaHmsMessageReceiver receiver : CordovaHmsMessageReceiver.receivers) {
            if (receiver.sendMessage(msg)) {
                return;
            }
        }
        if (notificationCallbackContext == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            for (String key : msg.keySet()) {
                json.put(key, JSONObject.wrap(msg.get(key)));
            }
        } catch (JSONException e) {
            notificationCallbackContext.error(e.getMessage());
            return;
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, json);
        result.setKeepCallback(true);
        notificationCallbackContext.sendPluginResult(result);
    }
}
