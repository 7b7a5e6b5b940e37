/*
 * Turns each received push message into a local notification. Tapping it opens
 * CordovaHmsMessageActivity with the message's data entries as extras. Both overridden hooks
 * return false. onMessageReceived posts the notification through the static application context,
 * and sendMessage does nothing with the bundle.
 */
package com.huawei.cordova.hms.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.huawei.hms.push.RemoteMessage;

import java.util.Map;

public class CordovaHmsMyMessageReceiver extends CordovaHmsMessageReceiver {
	@Override
	public boolean onMessageReceived(RemoteMessage msg){
		Context applicationContext = HMSPush.getStaticApplicationContext();
		sendNotification(applicationContext, msg);
		return false;
	}

	@Override
    public boolean sendMessage(Bundle msg){
		return false;
	}

	public void sendNotification(Context applicationContext, RemoteMessage msg) {
		Intent intent = new Intent(applicationContext, CordovaHmsMessageActivity.class);
		Map<String, String> data = msg.getDataOfMap();

		// Data-map values override the notification payload, and a null result falls back to empty
		// text. A data-only message has no notification payload.
		RemoteMessage.Notification notification = msg.getNotification();
		// For example, data title "Hi" gives "Hi". No data title but a notification titled "News"
		// gives "News". No data title and no notification gives null, which becomes "".
		String title = data.get("title") != null || notification == null ? data.get("title") : notification.getTitle();
		if (title == null) title = "";
		
		String body = data.get("body") != null || notification == null ? data.get("body") : notification.getBody();
        if (body == null) body = "";

		String channelId = data.get("channelId") != null || notification == null ? data.get("channelId") : notification.getChannelId();
		if (channelId == null) {
            // The fallback channel is a string resource looked up by the name
            // default_notification_channel_id in the app's own package.
            channelId = applicationContext.getString(applicationContext.getResources().getIdentifier("default_notification_channel_id", "string", applicationContext.getPackageName()));
        }

		// The resolved values are written into the map before it is copied into extras, so the
		// activity receives them even when they came from the notification payload or a fallback.
		data.put("title", title);
		data.put("body", body);
		data.put("channelId", channelId);
		for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
		// The current time in milliseconds, cast to int, keeps only the low 32 bits. It serves as
		// both the request code and the notification id, so messages posted at different
		// milliseconds get separate notifications and PendingIntents with their own extras.
		int notificationID = (int) System.currentTimeMillis();
		int flags = 0;
		// Android 12 (API 31) and later require a mutability flag on PendingIntents. Below that,
		// flags stays 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = flags | PendingIntent.FLAG_IMMUTABLE;
        }
		PendingIntent pendingIntent = PendingIntent.getActivity(applicationContext, notificationID, intent, flags);
		// The small icon is the drawable named ic_notification in the app package. BigTextStyle
		// shows the whole body when expanded, and auto-cancel removes the notification once
		// tapped.
		NotificationCompat.Builder notificationBuilder =
						new NotificationCompat.Builder(applicationContext, channelId).setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
						    .setSmallIcon(applicationContext.getResources().getIdentifier("ic_notification", "drawable", applicationContext.getPackageName()))
						    .setContentTitle(title)
						    .setPriority(NotificationCompat.PRIORITY_HIGH)     
						    .setContentText(body)
						    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
						    .setAutoCancel(true)
						    .setDefaults(Notification.DEFAULT_SOUND)
						    .setContentIntent(pendingIntent);
		NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationID, notificationBuilder.build());
	}
}
