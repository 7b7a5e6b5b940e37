/*
 * Posts and cancels low-priority reminder notifications that reopen the app's main activity,
 * optionally with a URI as the intent data. A caller shows a reminder under an id and later passes
 * that same id to the remove method to clear it, because tapping the reminder does not dismiss it.
 * Both methods catch every exception and only print its stack trace, so on failure no notification
 * is posted or cancelled and the caller is not told.
 */
package org.solvafen.cordova.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

public class NotificationUtils {

    /**
     * These are bounds for reminder ids and request codes, but neither method here checks its
     * arguments against them.
     */
    public static final int MIN_REMINDER_NOTIFICATION_ID = 3000;
    public static final int MAX_REMINDER_NOTIFICATION_ID = 4000;

    public static final int MIN_REMINDER_REQUEST_CODE = 10000;
    public static final int MAX_REMINDER_REQUEST_CODE = 11000;

    public static void removeReminderNotification(Context context, int id) {
        try {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showReminderNotification(Context context, int id, int requestCode, String title, String message, String uri, int count) {
        try {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setComponent(new ComponentName(context, context.getPackageName() + ".MainActivity"));
            if(uri != null) {
                intent.setData(Uri.parse(uri));
            }
            // NEW_TASK is required to start an activity from a non-activity context. CLEAR_TASK
            // replaces any existing task, so the app opens fresh on the tapped URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
            // Channel id and icon are looked up by name from the app's resources
            int channelStringResId = context.getResources().getIdentifier("notification_channel_id_reminder", "string", context.getPackageName());
            // If the channel string resource is absent, getIdentifier yields 0 and getString
            // throws, and the catch below skips posting.
            String channelId = context.getString(channelStringResId);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName()))
                    .setContentTitle(title)
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setNumber(count)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setAutoCancel(false)
                    .setContentIntent(pendingIntent);

            Notification notification = mBuilder.build();
            // Posting again under the same id replaces the earlier reminder, which updates its
            // text and count.
            notificationManager.notify(id, notification);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
