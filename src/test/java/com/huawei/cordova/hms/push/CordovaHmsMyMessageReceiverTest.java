/*
 * Checks that a push message delivered to CordovaHmsMessageReceiver posts one auto-cancelling
 * notification whose tap opens CordovaHmsMessageActivity, with the title, body and channel as
 * extras. Three messages show where the text comes from. Data entries win over the notification
 * part, the notification part is used when the data is empty, and the data alone is used when
 * there is no notification part.
 */
package com.huawei.cordova.hms.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.huawei.hms.push.RemoteMessage;
import com.solvafen.sosim.LaunchedApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CordovaHmsMyMessageReceiverTest {
    private final LaunchedApp app = new LaunchedApp();

    @After
    public void closeApp() {
        app.close();
    }

    @Test
    public void pushMessagePostsNotificationOpeningMessageActivity() {
        NotificationManager manager = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // However many times the app has started, one receiver is registered.
        assertEquals(1, CordovaHmsMessageReceiver.receivers.size());
        CordovaHmsMessageReceiver.deliver(new RemoteMessage(Map.of("title", "T", "body", "B"), "Payload title", null, "promo"));
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        // The channel is taken from the message itself, here "promo".
        assertEquals("promo", notification.getChannelId());
        assertEquals("T", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("B", notification.extras.getString(Notification.EXTRA_TEXT));
        // With auto-cancel set, the notification leaves the shade once it is tapped.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CordovaHmsMessageActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("T", tap.getStringExtra("title"));
        assertEquals("B", tap.getStringExtra("body"));
        assertEquals("promo", tap.getStringExtra("channelId"));

        // The notifications are cleared first, so get(0) below reads the next notification and not
        // this one.
        manager.cancelAll();
        // With empty data the text falls back to the notification part's body, and a null channel
        // sends the notification to "default".
        CordovaHmsMessageReceiver.deliver(new RemoteMessage(Collections.emptyMap(), "Payload title", "Payload body", null));
        Notification fallback = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("default", fallback.getChannelId());
        assertEquals("Payload body", fallback.extras.getString(Notification.EXTRA_TEXT));

        // A data-only message has no notification part.
        manager.cancelAll();
        CordovaHmsMessageReceiver.deliver(new RemoteMessage(Map.of("body", "Data only")));
        Notification dataOnly = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Data only", dataOnly.extras.getString(Notification.EXTRA_TEXT));
    }
}
