/*
 * Stand-in for the HMS push plugin's message receiver base (the served npm plugin and HMS Core are
 * not usable here). A receiver registers itself when made; deliver() plays HMS Core handing a push
 * message to the app.
 */
package com.huawei.cordova.hms.push;

import android.os.Bundle;

import com.huawei.hms.push.RemoteMessage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class CordovaHmsMessageReceiver {
    static final List<CordovaHmsMessageReceiver> receivers = new CopyOnWriteArrayList<>();

    public CordovaHmsMessageReceiver() {
        receivers.add(this);
    }

    /**
     * Returns true when the message was handled and goes no further.
     */
    public abstract boolean onMessageReceived(RemoteMessage msg);

    public abstract boolean sendMessage(Bundle msg);

    /**
     * Delivers a push message: to each registered receiver, and when none handles it, its data to
     * HMSPush.sendMessage.
     */
    public static void deliver(RemoteMessage msg) {
        for (CordovaHmsMessageReceiver receiver : receivers) {
            if (receiver.onMessageReceived(msg)) {
                return;
            }
        }
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : msg.getDataOfMap().entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        HMSPush.sendMessage(bundle, HMSPush.getStaticApplicationContext());
    }
}
