/*
 * Drives display of marketing messages: in-app messages shown over the current activity, and
 * system notifications posted only when no activity is current. An in-app message moves through
 * the IAMState values. handleInAppMessage records the data and queues a graphic download with this
 * object as callback, and downloadComplete posts renderInAppMessage to the UI thread. The view's
 * action or dismiss callbacks then log an event, notify the messaging delegate and reset
 * everything to IDLE. renderInAppMessage uses a tagged DialogFragment on Jetpack FragmentActivity
 * screens and a NonFragmentWrapper view added to the activity otherwise. Activity resume and pause
 * hooks re-show or remove a message as the user moves between screens.
 */
package com.ralnoro.mkt.mobile.sdk.iam;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.SASCollectorEvent;
import com.ralnoro.mkt.mobile.sdk.SASCollectorIntentService;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.tasks.DownloadRemoteImageTask;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Helper to assist message scheduling and display.
 */

public class MobileMessageHelper implements DownloadRemoteImageTask.Callback, BaseRootView.InAppActionListener {

    private static final String TAG = MobileMessageHelper.class.getSimpleName();

    /**
     * Id of the NonFragmentWrapper added to the activity on the non-fragment path, used to find it
     * again; null when none is showing or after the message ends.
     */
    private Integer currentIAMViewId = null;
    /**
     * Message being handled; set when a download is queued and cleared by the action and dismiss
     * callbacks, which also read it for event data.
     */
    private PushData currentPushData = null;
    /**
     * Local file path of the downloaded graphic, handed to the views and to fragment arguments
     * under "bmp_parcel".
     */
    private String currentLocalGraphicFile = null;
    /**
     * Shared between the handleInAppMessage caller, the download callbacks and UI-thread code; it
     * is the only gate that keeps a second message out while one is pending or visible.
     */
    private AtomicReference<IAMState> iamState = new AtomicReference<>(IAMState.IDLE);

    /**
     * IDLE accepts a new in-app message, DOWNLOADING means the graphic fetch is queued, SHOW means
     * a view or fragment has been put on screen.
     */
    public enum IAMState {
        IDLE,
        DOWNLOADING,
        SHOW
    }

    /**
     * Perform image download on background thread and build view on UI thread when complete.
     * @param context Current context
     * @param pushData Data for in-app message
     * @param spotId Unique identifier for message
     * @return True if treament should occur
     */
    public boolean handleInAppMessage(Context context, PushData pushData, final String spotId) {
        // While DOWNLOADING or SHOW, a new request returns false and leaves the current message's
        // data untouched.
        if (iamState.get() != IAMState.IDLE) {
            // Ignore subsequent IAMs until user has taken action.
            SLog.w(TAG, "Ignoring in-app message request, IAM state is " + iamState.get());
            return false;
        }

        // Needs a current activity plus a graphic; a message without content or graphic also takes
        // the else branch and returns false.
        if (InternalSingleton.get().getCurrentActivity() != null && pushData.content != null && pushData.content.graphic != null) {
            this.currentPushData = pushData;

            // State changes before the task is queued so a call arriving during the download is
            // already rejected; the result comes back through downloadComplete or downloadFailure
            // on this instance.
            iamState.set(IAMState.DOWNLOADING);
            InternalSingleton.get().getCommonExecutor().execute(
                    new DownloadRemoteImageTask(currentPushData.content.graphic, this));
            return true;
        } else {
            SLog.i(TAG, "No current activity, unable to show mobile message");
            return false;
        }
    }

    /**
     * Return the current state of any pending/rendered in-app messages.
     * @see IAMState
     * @return IAM state
     */
    public IAMState getIAMState() {
        return iamState.get();
    }

    /**
     * Show push notification on device.
     * @param context Current context
     * @param pushData Notification data
     * @param attributes Map of event attributes
     */
    public void handlePushNotification(final Context context, final PushData pushData, final Map<String, String> attributes) {
        // Notifications are posted only when no activity is current; with one in focus the push is
        // dropped and no event is recorded.
        if (InternalSingleton.get().getCurrentActivity() == null) {
            if (pushData.content.graphic != null) {
                /**
                 * Queue an image load, then draw notification.
                 **/
                InternalSingleton.get().getCommonExecutor().execute(
                        new DownloadRemoteImageTask(pushData.content.graphic, new DownloadRemoteImageTask.Callback() {
                            @Override
                            public void downloadComplete(String filePath) {
                                // Swaps the remote graphic reference for the downloaded file's
                                // path in the caller's PushData, because showNotification decodes
                                // the graphic from a local file; the application object then
                                // serves as context.
                                pushData.content.graphic = filePath;
                                String spotId = attributes.get("spot_id");
                                showNotification(InternalSingleton.get().getApplication(), pushData, spotId);
                            }

                            @Override
                            public void downloadFailure(String errorMessage) {
                                // A failed download posts no notification at all.
                                SLog.e(TAG, "Error during notification graphic download: " + errorMessage);
                            }
                        }));
            } else {
                showNotification(context, pushData, attributes.get("spot_id"));
            }
            // Logged as soon as display is started or queued, so it is recorded even when a
            // graphic download later fails.
            InternalSingleton.get().addAppEventInternal(
                    new SASCollectorEvent("spot_viewable", attributes),
                    MobileEvent.SessionIndicator.NO_NEW_SESSION);
        } else {
            SLog.d(TAG, "Ignoring push notification, app is in focus.");
        }
    }

    /**
     * Build and display standard android push notification
     * @param context Current context
     * @param pushData Data data
     * @param spotId Unique identifier for spot id
     */
    private void showNotification(final Context context, final PushData pushData, final String spotId) {

        if (context == null) {
            SLog.e(TAG, "Null context passed to showNotification.");
            return;
        }

        // The millisecond clock cast to int keeps only the low 32 bits and may be negative. The
        // value serves as both notification id and PendingIntent request code, so two
        // notifications in the same millisecond would share both.
        int eventNotificationID = (int) System.currentTimeMillis();

        // Same preferences file the channel lookup reads.
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.ralnoro.mkt.mobile.sdk.SASCollector", Context.MODE_PRIVATE);

        // Default the small icon to the application's icon unless one was configured.
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo;
        int resolvedIcon, resolvedColor = 0;
        try {
            appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A configured icon resource overrides the app icon; a color of 0 means none was
            // configured and is never applied.
            resolvedIcon = sharedPreferences.getInt("mobile.message.icon.resource", appInfo.icon);
            resolvedColor = sharedPreferences.getInt("mobile.message.icon.color.resource", 0);
        } catch (PackageManager.NameNotFoundException e) {
            SLog.e(TAG, "Error loading application info: " + e.getMessage());
            // Without application info there is no default icon or label, so nothing is posted.
            return;
        }

        Notification.Builder builder = new Notification.Builder(context);

        Notification.Style notificationStyle;
        // No graphic: BigTextStyle lets the full body show when expanded, and the title becomes
        // the expanded title only when present.
        if (pushData.content.graphic == null) {

            Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle().bigText(pushData.content.body);
            notificationStyle = bigTextStyle;
            if (pushData.content.title != null) {
                notificationStyle = bigTextStyle.setBigContentTitle(pushData.content.title);
            }

        } else {
            try {
                // Here graphic must be a local file path, as set by the download callback.
                InputStream stream = new FileInputStream(new File(pushData.content.graphic));
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
                // decodeStream returns null for data it cannot decode, which aborts the
                // notification.
                if (bitmap == null) {
                    SLog.e(TAG, "Error loading notification graphic");
                    return;
                }

                Notification.BigPictureStyle bigPictureStyle =
                        new Notification.BigPictureStyle()
                                .bigPicture(bitmap)
                                .bigLargeIcon((Bitmap) null)
                                .setSummaryText(pushData.content.body);
                builder.setLargeIcon(bitmap);
                notificationStyle = bigPictureStyle;
                if (pushData.content.title != null) {
                    notificationStyle = bigPictureStyle.setBigContentTitle(pushData.content.title);
                }

            } catch (Exception e) {
                SLog.e(TAG, "Error loading notification graphic: " + e.getClass().getSimpleName() + " " + e.getMessage());
                return;
            }
        }

        builder.setStyle(notificationStyle);
        builder.setSmallIcon(resolvedIcon);

        if (pushData.content.title != null) {
            builder.setContentTitle(pushData.content.title);
        } else {
            // No title: fall back to the app's label.
            builder.setContentTitle(pm.getApplicationLabel(appInfo));
        }

        builder.setContentText(pushData.content.body);
        builder.setAutoCancel(true);
        builder.setShowWhen(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && resolvedColor != 0) {
            builder.setColor(resolvedColor);
        }

        Intent notificationIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        // Only the first action counts: if it has a link and a delegate is registered, the
        // delegate may supply a different intent; a null reply keeps the app's launch intent.
        if (pushData.actions != null && pushData.actions.length > 0
                && pushData.actions[0].link != null && InternalSingleton.get().getMobileMessagingDelegate2() != null) {
            Intent delegateNotificationIntent = InternalSingleton.get().getMobileMessagingDelegate2().getNotificationIntent(pushData.actions[0].link);
            if (delegateNotificationIntent != null) {
                notificationIntent = delegateNotificationIntent;
            } else {
                SLog.i(TAG, "No Notification Intent provided by MobileMessagingDelegate, notification will open default launch Intent for app");
            }
        }

        // The extras carry the message's tracking ids and, when present, the first action's event
        // and link, keyed by SASCollectorIntentService constants.
        notificationIntent.putExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_ID, eventNotificationID);
        notificationIntent.putExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_CREATIVE_ID, pushData.creativeId);
        notificationIntent.putExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_TASK_ID, pushData.taskId);
        notificationIntent.putExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_EVENT_ID, pushData.eventId);
        notificationIntent.putExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_SPOT_ID, spotId);
        if (pushData.actions != null && pushData.actions.length > 0) {
            SLog.d(TAG, "Adding action: %s %s", pushData.actions[0].event, pushData.actions[0].link);
            notificationIntent.putExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_ACTION_EVENT_ID, pushData.actions[0].event);
            notificationIntent.putExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_ACTION_LINK, pushData.actions[0].link);
        } else {
            SLog.w(TAG, "No actions in message.");
        }
        // debug
        Bundle e = notificationIntent.getExtras();
        // getExtras is non-null here because extras were just added; every extra is logged at
        // debug level.
        for (String k : e.keySet()) {
            SLog.d(TAG, "Outbound Intent extra: %s=%s", k, e.get(k));
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(notificationIntent);
        // Using the notification id as request code gives each notification its own PendingIntent
        // instead of reusing an earlier one with a matching intent. FLAG_ONE_SHOT lets it fire
        // only once, and FLAG_IMMUTABLE stops receivers altering it.
        PendingIntent contentIntent = stackBuilder.getPendingIntent(eventNotificationID, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(contentIntent);

        // The channel must be on the builder before build() is called below.
        checkForNotificationChannel(context, builder);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting uses the time-based id, so a later notify with the same id would replace this
        // notification.
        notificationManager.notify(eventNotificationID, builder.build());
    }

    /**
     * Set notification channel on device, if available. If no channel was configured at registration,
     * use default.
     * @param context Current context
     * @param builder Notification.Builder in construction
     */
    private void checkForNotificationChannel(Context context, Notification.Builder builder) {
        // Notification channels exist only from API 26; older levels skip this entirely.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            SharedPreferences sharedPreferences = context.getSharedPreferences("com.ralnoro.mkt.mobile.sdk.SASCollector", Context.MODE_PRIVATE);
            // Configured channel id, or null when none was stored.
            String notificationChannelID = sharedPreferences.getString("push.notification.channel.id", null);

            Boolean channelAPIAvailable;
            try {
                // Runtime check for method in case client library isn't updated.
                Method setChannelMethod = builder.getClass().getMethod("setChannelId", String.class);
                channelAPIAvailable = setChannelMethod != null;
                if (!channelAPIAvailable) {
                    throw new Exception("No setChannelId method found.");
                }
            } catch (Exception e) {
                SLog.w(TAG, "Error accessing notification channel API, support-v4 library dependency may need update.");
                return;
            }

            if (channelAPIAvailable) {
                if (notificationChannelID == null) {
                    SLog.d(TAG, "Using default notification channel.");
                    // Same value as NotificationChannel.DEFAULT_CHANNEL_ID.
                    notificationChannelID = "miscellaneous";
                }
                // Check the channel is available and will be displayed.
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(notificationChannelID);
                // The id is applied only when the channel exists and its importance is not
                // IMPORTANCE_NONE; otherwise the builder keeps no channel id and the problem is
                // only logged.
                if (notificationChannel != null) {
                    if (notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE) {
                        builder.setChannelId(notificationChannelID);

                    } else {
                        SLog.w(TAG, "Notification channel is blocked.");
                    }
                } else {
                    SLog.e(TAG, "Notification channel %s not found", notificationChannelID);
                }
            }
        } else {
            SLog.i(TAG, "Pre-8.0 Android level, skipping notification channel.");
        }
    }

    /**
     * Build and attach alert view on current activity.
     */
    private void renderInAppMessage() {

        // This runs on the UI thread. Every path that returns leaves the state at SHOW or IDLE.
        SLog.d(TAG, "Rendering in-app message.");
        // Re-read because the activity can change between queuing the download and this UI-thread
        // call.
        Activity currentActivity = InternalSingleton.get().getCurrentActivity();

        if (currentActivity != null) {
            if (isJetpackActivity(currentActivity)) {

                // If current activity has Jetpack support, use fragment path.

                FragmentActivity frag = (FragmentActivity) currentActivity;
                // Same tag the fragment uses in showInAppFragment, so a fragment already present,
                // for example after the activity was recreated, is found instead of added twice.
                Fragment sasPopoverFragment = frag.getSupportFragmentManager().findFragmentByTag("sas.mobile.message.tag");

                if (sasPopoverFragment == null) {
                    SLog.d(TAG, "Adding new fragment for in-app message.");
                    InAppFragmentInterface mobileMessageFragment;

                    // The template picks the fragment class; an unknown template returns to IDLE
                    // but keeps currentPushData.
                    if ("creative.mobileInAppMessage.large".equals(currentPushData.template)) {
                        mobileMessageFragment = new LargeMessageFragmentX();
                    } else if ("creative.mobileInAppMessage.small".equals(currentPushData.template)) {
                        mobileMessageFragment = new SmallMessageFragmentX();

                    } else {
                        SLog.e(TAG, "Unexpected in-app message template: " + currentPushData.template);
                        iamState.set(IAMState.IDLE);
                        return;
                    }

                    mobileMessageFragment.setInAppActionListener(this);

                    // In case fragment is detached/reattached, pass in required data.
                    Bundle bundle = new Bundle();
                    // Data goes into arguments as JSON because the fragment reads "push_data" and
                    // "bmp_parcel" from them when it builds its view, which also covers
                    // recreation.
                    bundle.putString("push_data", InternalSingleton.get().getJsonHandler().toJson(currentPushData));
                    bundle.putString("bmp_parcel", currentLocalGraphicFile);
                    mobileMessageFragment.setArguments(bundle);

                    mobileMessageFragment.showInAppFragment(frag.getSupportFragmentManager());
                    iamState.set(IAMState.SHOW);
                } else {
                    SLog.d(TAG, "Fragment already rendered: " + sasPopoverFragment.getClass().getName());
                    // A recreated fragment has lost its listener, so it is reattached; anything
                    // else under the tag is treated as an error and the state reset.
                    if (sasPopoverFragment instanceof InAppFragmentInterface) {
                        ((InAppFragmentInterface) sasPopoverFragment).setInAppActionListener(this);
                        iamState.set(IAMState.SHOW);
                    } else {
                        SLog.e(TAG, "Unexpected fragment class: " + sasPopoverFragment.getClass().getName());
                        iamState.set(IAMState.IDLE);
                    }
                }
            } else {

                try {

                    // If current activity does not have Jetpack support, use generic view path.

                    // Use existing view if present.
                    NonFragmentWrapper sasMobileMessageLayout = currentIAMViewId == null ? null : (NonFragmentWrapper) currentActivity.findViewById(currentIAMViewId);
                    if (sasMobileMessageLayout == null) {

                        SLog.d(TAG, "Rendering new non-fragment in-app.");
                        NonFragmentWrapper rootView = new NonFragmentWrapper(currentActivity, currentPushData, currentLocalGraphicFile);

                        // Stored so later resume and remove calls can find this view in the
                        // activity.
                        currentIAMViewId = rootView.getId();
                        rootView.setInAppActionListener(this);
                        // Added on top of the existing content, filling the window.
                        currentActivity.addContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        rootView.requestFocus();
                    } else {
                        SLog.d(TAG, "Non-fragment in-app already rendered: " + currentIAMViewId);
                    }
                    iamState.set(IAMState.SHOW);
                } catch (Exception e) {
                    SLog.w(TAG, "Failed to render IAM: " + e.getMessage());
                    iamState.set(IAMState.IDLE);
                }
            }
        } else {
            // Activity gone: nothing is shown and the state returns to IDLE.
            SLog.w(TAG, "Current Activity is no longer valid, unable to render IAM");
            iamState.set(IAMState.IDLE);
        }
    }

    /**
     * Checks if current activity is using Jetpack support library.
     * @param activity Current activity
     * @return True if FragmentActivity is present
     */
    private boolean isJetpackActivity(Activity activity) {
        // Both conditions are needed: the app must have Jetpack fragments and the activity must be
        // a FragmentActivity, since the fragment path casts to it.
        return InternalSingleton.get().getAppEnvironment().hasJetpackFragments() &&
                activity instanceof FragmentActivity;
    }

    @Override
    public void downloadComplete(final String filePath) {
        // Stored before posting so the UI-thread render sees the path.
        currentLocalGraphicFile = filePath;
        InternalSingleton.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The message may have been ended between the download and this run; then
                    // nothing is shown and the state is left as it is.
                    if (currentPushData == null) {
                        SLog.w(TAG, "In-app data no longer valid, unable to render.");
                        return;
                    }
                    renderInAppMessage();
                } catch (Exception e) {
                    SLog.e(TAG, "Error rending in-app in UI thread: " + e.getMessage());
                    iamState.set(IAMState.IDLE);
                }
            }
        });
        // Logged from the download callback, independent of whether the render succeeds.
        SASCollector.getInstance().addAppEvent("spot_viewable", getEventData());
    }

    @Override
    public void downloadFailure(String errorMessage) {
        // Back to IDLE so the next message is accepted; the failed message's data stays in place
        // until replaced.
        iamState.set(IAMState.IDLE);
    }

    public Map<String, String> getEventData() {
        // A new map per call, so callers can add keys such as uri. Example: application id "abc"
        // and template "creative.mobileInAppMessage.small" give spot_id
        // "abc_creative.mobileInAppMessage.small". Returns an empty map when no message is held.
        Map<String, String> eventData = new HashMap<>();
        if (currentPushData != null) {
            eventData.put("creative_id", currentPushData.creativeId);
            eventData.put("task_id", currentPushData.taskId);
            eventData.put("spot_id",
                    String.format("%s_%s", SASCollector.getInstance().getApplicationID(), currentPushData.template));
            eventData.put("event_id", currentPushData.eventId);
        } else {
            SLog.e(TAG, "Unable to gather event data, current PushData not available.");
        }
        return eventData;
    }

    @Override
    public void onInAppMessageAction(BaseRootView rootView, String event, String uri) {
        SLog.d(TAG, "In-app message action: " + event + " " + uri);

        try {
            // Event data is read before the finally block clears currentPushData, which it depends
            // on.
            Map<String, String> eventData = getEventData();
            eventData.put("uri", uri);
            SASCollector.getInstance().addAppEvent(event, eventData);

            if (SASCollector.getInstance().getMobileMessagingDelegate2() != null) {
                SASCollector.getInstance().getMobileMessagingDelegate2().action(uri, SASMobileMessagingDelegate2.SASMobileMessageType.IN_APP_MESSAGE);
            }
        } finally {
            // Clears all message fields and returns to IDLE even when event logging or the
            // delegate throws, so a failed callback does not block later messages.
            currentPushData = null;
            currentLocalGraphicFile = null;
            currentIAMViewId = null;
            iamState.set(IAMState.IDLE);
        }
    }

    @Override
    public void onInAppMessageDismiss() {
        SLog.d(TAG, "In-app message dismissed.");

        try {
            if (SASCollector.getInstance().getMobileMessagingDelegate2() != null) {
                SASCollector.getInstance().getMobileMessagingDelegate2().dismissed();
            }

            Map<String, String> eventData = getEventData();
            // The event name comes from the message's own dismissEvent field.
            SASCollector.getInstance().addAppEvent(currentPushData.dismissEvent, eventData);

        } finally {
            // Same reset as the action path, run whatever the delegate or logging did.
            currentPushData = null;
            currentLocalGraphicFile = null;
            currentIAMViewId = null;
            iamState.set(IAMState.IDLE);
        }
    }

    /**
     * Remove active in-app generic view, if present.
     */
    private void removeCurrentInAppMessage() {
        SLog.d(TAG, "Removing current in-app message.");
        Activity currentActivity = InternalSingleton.get().getCurrentActivity();
        if (currentActivity != null) {
            // Fragment path: dismissInAppFragment notifies its listener, this helper when set,
            // before closing, which resets the state here.
            if (isJetpackActivity(currentActivity)) {
                FragmentActivity frag = (FragmentActivity) currentActivity;
                Fragment sasPopoverFragment = frag.getSupportFragmentManager().findFragmentByTag("sas.mobile.message.tag");
                if (sasPopoverFragment instanceof InAppFragmentInterface) {
                    ((InAppFragmentInterface)sasPopoverFragment).dismissInAppFragment();
                }
            } else {
                // The non-fragment path relies on the stored view id; null means nothing was
                // added.
                if (currentIAMViewId != null) {
                    NonFragmentWrapper sasPopoverView = (NonFragmentWrapper) currentActivity.findViewById(currentIAMViewId);
                    if (sasPopoverView != null) {
                        sasPopoverView.dismissInApp();
                    } else {
                        SLog.e(TAG, "No current in-app found by ID " + currentIAMViewId);
                    }
                } else {
                    SLog.d(TAG, "No in-app active.");
                }
            }

        } else {
            SLog.w(TAG, "No current activity, unable to remove current in-app message.");
        }
    }

    /**
     * Check for pending IAM (due to multi-activity navigation) and re-render if necessary.
     * @param activity Activity
     */
    public void notifyActivityResume(Activity activity) {
        // Only a message already on screen is re-rendered, for example after moving to another
        // activity; renderInAppMessage reuses an existing fragment or view and otherwise builds a
        // new one.
        if (iamState.get() == IAMState.SHOW && currentPushData != null) {
            renderInAppMessage();
        }
    }

    /**
     * Remove the current in-app message when the activity pauses, if configured to do so.
     * Configuration changes are ignored.
     * @param activity Activity being paused
     */
    public void notifyActivityPaused(Activity activity) {
        // Configuration changes such as rotation keep the message on screen.
        if (!activity.isChangingConfigurations()) {
            // Boolean.parseBoolean accepts only "true" in any letter case, so an unset option
            // (default "false") or any other value keeps the message.
            boolean dismissOnActivityChange = Boolean.parseBoolean(
                    InternalSingleton.get().getConfigurationOption(
                            "dismiss.in-app.on.activity.pause", Boolean.FALSE.toString()));

            if (dismissOnActivityChange) {
                removeCurrentInAppMessage();
            }

        } else {
            SLog.d(TAG, "Configuration change.");
        }
    }

}
