/*
 * Implements the SDK collector that the static get() hands out: initialize turns the given Context
 * into the Application, loads SASCollector.properties into a Properties config, settles a
 * persistent device ID and its session seed, starts the offline event thread and the Activity
 * lifecycle listener, and then raises the initialized flag that most public methods check before
 * doing any work. Events, identity and token updates, detach requests and cache cleanup are all
 * submitted to one shared SASCollectorExecutor rather than run on the caller's thread. Incoming
 * mobile messages are parsed into PushData, logged as spot_change events and passed to
 * MobileMessageHelper. Location and messaging settings persist in one SharedPreferences file,
 * beacon scanning is a single static scheduled future, and shutdown lowers the flag, stops the
 * offline manager, unhooks the listener and clears geofences.
 */
package com.ralnoro.mkt.mobile.sdk;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.ralnoro.mkt.mobile.sdk.beacon.Beacon;
import com.ralnoro.mkt.mobile.sdk.beacon.BeaconScan;
import com.ralnoro.mkt.mobile.sdk.beacon.BeaconScanFactory;
import com.ralnoro.mkt.mobile.sdk.beacon.BeaconScanListener;
import com.ralnoro.mkt.mobile.sdk.database.EventsDataSource;
import com.ralnoro.mkt.mobile.sdk.domain.AppEnvironment;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.domain.SessionData;
import com.ralnoro.mkt.mobile.sdk.domain.SimpleBeacon;
import com.ralnoro.mkt.mobile.sdk.iam.MobileMessageHelper;
import com.ralnoro.mkt.mobile.sdk.iam.PushData;
import com.ralnoro.mkt.mobile.sdk.iam.SASMobileMessagingDelegate2;
import com.ralnoro.mkt.mobile.sdk.id.IDProvider;
import com.ralnoro.mkt.mobile.sdk.id.UUIDProvider;
import com.ralnoro.mkt.mobile.sdk.loc.GeofenceManager;
import com.ralnoro.mkt.mobile.sdk.loc.LocationHelper;
import com.ralnoro.mkt.mobile.sdk.offline.OfflineEventManager;
import com.ralnoro.mkt.mobile.sdk.tasks.BaseSASCollectorTask;
import com.ralnoro.mkt.mobile.sdk.tasks.CleanRemoteImagesTask;
import com.ralnoro.mkt.mobile.sdk.tasks.DetachIdentity;
import com.ralnoro.mkt.mobile.sdk.tasks.IdentityTask;
import com.ralnoro.mkt.mobile.sdk.tasks.QueueEventTask;
import com.ralnoro.mkt.mobile.sdk.tasks.SASCollectorExecutor;
import com.ralnoro.mkt.mobile.sdk.tasks.UpdateToken;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Concrete collector behind get(); it also acts as the BeaconScanListener handed to each
 * BeaconScan it creates, so beacon sightings come back through newBeaconInRange.
 */
public class InternalSingleton extends SASCollector implements BeaconScanListener {

    /**
     * Keys into config; application.id, tag.server and tenant.id are trimmed by their setters,
     * while application.version is stored as given.
     */
    public static final String PROPERTY_KEY_GEOFENCE_RESPONSIVENESS = "geofence.responsiveness";
    private static final String PROPERTY_KEY_TAG_SERVER = "tag.server";
    private static final String PROPERTY_KEY_APPLICATION_VERSION = "application.version";
    private static final String PROPERTY_KEY_APPLICATION_ID = "application.id";
    private static final String PROPERTY_KEY_TENANT_ID = "tenant.id";
    /**
     * Raised only near the end of a successful initialize, and lowered by an exception there or by
     * shutdown; being atomic, background tasks reading it see the latest value.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);

    private IDProvider idProvider;
    private String deviceId;
    private Application application;
    /**
     * Static, so one scan future is shared by all instances; null means no scan is scheduled,
     * which is what enableBeaconScan tests before starting another.
     */
    private static ScheduledFuture beaconScanFuture;
    /**
     * Holds values from the set...() methods and from SASCollector.properties; whichever is
     * written last wins for a key, so the file overrides setters called before initialize.
     */
    private Properties config;

    private SessionData sessionData;
    private AppEnvironment appEnvironment;
    private ActivityLifecycleListener activityListener;
    private JsonHandler jsonHandler;
    //Used to prevent executing duplicate identity requests
    private String lastIdentityType;
    private String lastIdentityValue;

    /**
     * Points to cache/sas/remote_files once initialize gets that far; null before that and after a
     * failed initialize.
     */
    private File remoteFilesDir;

    //The application only has 1 "main" executor service, used for all background tasks.
    private SASCollectorExecutor executor = new SASCollectorExecutor();

    private MobileMessageHelper mobileMessageHelper;
    private GeofenceCallback geofenceCallback;
    private EventCallback eventCallback;
    /**
     * Backing store for device.id, the location-monitoring flag, the messaging icon and color and
     * the push channel id; null until initialize runs.
     */
    private SharedPreferences sharedPreferences;
    private SASMobileMessagingDelegate2 mobileMessagingDelegate2;
    private static final String PROPERTY_KEY_LOCATION_MONITORING_DISABLED = "location.monitoring.disabled";
    private LocationHelper locationHelper;

    /**
     * Package-private; after the explicit nulls it creates SessionData, the UUID provider and the
     * Properties, so those three are usable before initialize while the rest waits for it.
     */
    InternalSingleton() {

        this.application = null;
        this.activityListener = null;
        this.deviceId = null;
        this.idProvider = null;
        this.sessionData = null;
        this.appEnvironment = null;
        this.sharedPreferences = null;
        this.lastIdentityType = null;
        this.lastIdentityValue = null;
        this.remoteFilesDir = null;

        sessionData = new SessionData();
        idProvider = new UUIDProvider();

        config = new Properties();
    }

    /**
     * Returns null, with an error logged, both when no collector exists and when the registered
     * collector is some other SASCollector subclass, so callers chaining on the result depend on
     * setup having registered an InternalSingleton.
     */
    public static InternalSingleton get() {
        SASCollector instance = SASCollector.getInstance();
        if (instance == null) {
            SLog.e(SASCollector.TAG, "SASCollector instance not initialized.");
            return null;
        }
        if (instance instanceof InternalSingleton) {
            return (InternalSingleton) instance;
        } else {
            SLog.e(SASCollector.TAG, "Unexpected SASCollector class: " + instance.getClass().getName());
            return null;
        }
    }

    /**
     * Looks the instance up through get() on each call and submits the task to that instance's
     * common executor.
     */
    public static void exec(BaseSASCollectorTask task) {
        InternalSingleton.get().getCommonExecutor().execute(task);
    }

    /**
     * Only tasks submitted afterwards use the new executor; work already queued, including a
     * running beacon scan, stays with the old one.
     */
    public void setCommonExecutor(SASCollectorExecutor executor) {
        this.executor = executor;
    }

    public SASCollectorExecutor getCommonExecutor() {
        return this.executor;
    }

    protected void setConfigurationOption(String key, String value) {
        config.setProperty(key, value);
    }

    public String getConfigurationOption(String key, String defaultValue) {
        return config.getProperty(key, defaultValue);
    }

    /**
     * A missing key returns the default; a value Integer.parseInt rejects, such as "20s", is
     * logged and also yields the default, while " 30" read from the properties file has already
     * been trimmed to "30" and parses to 30.
     */
    public Integer getIntegerConfigurationOption(String key, Integer defaultValue) {
        String value = null;
        try {
            value = config.getProperty(key, null);
            if (value == null) {
                return defaultValue;
            }
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            SLog.e(SASCollector.TAG, "Error parsing expected integer in configuration property " + key + " " + value);
            return defaultValue;
        }
    }

    /**
     * Copies every string-valued entry, including ones a Properties object inherits from its
     * defaults, and trims values so stray spaces in the file do not break later parsing; keys are
     * not trimmed.
     */
    protected void loadConfigurationOptions(Properties properties) {
        for (String propName : properties.stringPropertyNames()) {
            config.setProperty(propName, properties.getProperty(propName).trim());
        }
    }

    public File getRemoteFilesDir() {
        return remoteFilesDir;
    }


    public void initialize(Context context) {
        SLog.api("initialize", context);

        // Returns before super.initialize, so a null context leaves the base class untouched as
        // well.
        if (context == null) {
            SLog.e(TAG, "Context is null, unable to initialize.");
            return;
        }

        // A repeat call skips all setup below but still reaches super.initialize at the end.
        if (!isInitialized()) {
            try {
                SLog.d(TAG, "SASCollector initializing (%s)", context);
                // Only the Application is kept as context; any other Context type, such as a
                // Service, stops initialization here.
                if (context instanceof Activity) {
                    this.application = ((Activity) context).getApplication();
                } else if (context instanceof Application) {
                    this.application = (Application) context;
                } else {
                    SLog.e(TAG, "Context is neither Application nor Activity, unable to initialize.");
                    return;
                }

                // The environment and preferences are captured before the permission and GSON
                // checks, and those checks return without raising the flag and without calling
                // super.initialize.
                appEnvironment = AppEnvironment.initialize(application);
                //TODO: data persistence location
                this.sharedPreferences = this.application.getSharedPreferences("com.ralnoro.mkt.mobile.sdk.SASCollector", Context.MODE_PRIVATE);


                if (!appEnvironment.hasInternetPermissions()) {
                    SLog.e(TAG, "SASCollector SDK failed to initialized: App does not have internet permissions.");
                    return;
                }
                if (!appEnvironment.hasGSONAvailable()) {
                    SLog.e(TAG, "GSON Parsing library not available, please include it in your project dependencies.");
                    return;
                }

                //Load configuration properties, looking first in classpath then in app asset dir
                try {
                    // The classpath resource wins; the asset is opened only when it is absent, and
                    // a missing asset throws an IOException that is logged below while
                    // initialization carries on with the options already set.
                    InputStream in = getClass().getClassLoader().getResourceAsStream("SASCollector.properties");

                    Properties runtime = new Properties();

                    if (in != null) {
                        SLog.i(TAG, "Loading configuration from classpath SASCollector.properties");
                        runtime.load(in);
                    } else {
                        in = this.application.getAssets().open("SASCollector.properties", AssetManager.ACCESS_STREAMING);
                        SLog.i(TAG, "Loading configuration from assets/SASCollector.properties");
                        runtime.load(in);
                    }
                    in.close();

                    // Every loaded key and value is written to the info log.
                    SLog.i(TAG, "Properties (" + runtime.size() + "):");
                    for (String name : runtime.stringPropertyNames()) {
                        SLog.i(TAG, name + "=" + runtime.getProperty(name));
                    }

                    // Runs after the setters may have been called, so file values replace earlier
                    // setter values for the same keys.
                    this.loadConfigurationOptions(runtime);

                } catch (IOException e) {
                    SLog.e(SASCollector.TAG, "Unable to load SASCollector.properties configuration file.", e);
                    //TODO: Do we want to continue? Or fail at this point?
                }

                // Check for a saved device ID first, then a static one from the configuration, else generate one
                this.deviceId = sharedPreferences.getString("device.id", null);
                if (this.deviceId == null) {
                    // A configured static.device.id is used as-is on each start, is never written
                    // to preferences, and leaves the first-session flag untouched.
                    this.deviceId = getConfigurationOption("static.device.id", null);
                    if (this.deviceId == null) {
                        this.deviceId = this.idProvider.generateID();
                        SLog.d(TAG, "Generated new device ID: %s", this.deviceId);
                        // commit writes synchronously, so the new ID is on disk before the seed is
                        // derived and before any event can use it.
                        sharedPreferences.edit().putString("device.id", deviceId).commit();
                        //Device id is new, indicate this in the session data
                        this.getSessionData().setFirstSession(true);
                    } else {
                        SLog.i(TAG, "Using static device ID: " + this.deviceId);
                    }
                } else {
                    SLog.d(TAG, "DeviceID from SharedPreferences: %s", this.deviceId);
                    //Device has already run the SDK before, so this is not the first
                    this.getSessionData().setFirstSession(false);
                }

                // Use the first and last byte of the deviceID as a 16-bit seed for random session IDs
                int uuid16 = Integer.parseInt(deviceId.substring(0, 2), 16) << 8;
                // For an ID beginning "3f" and ending "c9": 0x3f << 8 = 0x3f00, OR 0xc9 gives
                // 0x3fc9, which is 16329. Both character pairs must be hex digits and the ID at
                // least two characters long, otherwise an exception reaches the catch below and
                // initialization fails with the flag still false.
                uuid16 |= Integer.parseInt(deviceId.substring(deviceId.length() - 2), 16);
                sessionData.setDeviceIdSeed(uuid16);
                SLog.d(TAG, "DeviceID seed is %04x", sessionData.getDeviceIdSeed());

                EventsDataSource.initialize(application);

                // Each successful initialize starts a new thread running the OfflineEventManager
                // instance; shutdown later calls stop on that same instance.
                Thread offlineEventThread = new Thread(OfflineEventManager.getInstance(), "SASCollector Event Thread");
                offlineEventThread.start();

                //Hook into the Activity lifecycle so we know when to collect data
                activityListener = new ActivityLifecycleListener(application);
                // Lifecycle callbacks cover each Activity from here on; shutdown unregisters this
                // exact listener object, so it must stay the same reference.
                application.registerActivityLifecycleCallbacks(activityListener);

                locationHelper = new LocationHelper();

                //We are finally initialized
                initialized.set(true);
                SLog.d(TAG, "SASCollector initialized.");

                //Notify ourselves of the currently running Activity
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    // Callbacks fire only for lifecycle events after registration, so the Activity
                    // passed to initialize is handed to the listener directly; an Application
                    // context leaves the current Activity unknown until the next callback.
                    activityListener.setCurrentActivity(activity, true);
                }

                //Initialize non-persistent remote files dir
                File appCacheDir = context.getCacheDir();
                // Only File paths are built here; no directory is created. Because the location is
                // in the cache dir, the system may delete its contents at any time.
                File sasDir = new File(appCacheDir, "sas");
                remoteFilesDir = new File(sasDir, "remote_files");

                //Schedule a task to delete any old, stale images
                getCommonExecutor().execute(new CleanRemoteImagesTask());

            } catch (Exception e) {
                // Whether or not the flag was already raised, any exception leaves the collector
                // uninitialized; only the exception class and message are logged.
                this.initialized.set(false);
                SLog.e(TAG, "Error initializing SASCollector: " + e.getClass().getSimpleName() + " " + e.getMessage());
            }
        } else {
            SLog.w(TAG, "SASCollector already initialized.");
        }

        // Reached on success, on the already-initialized path and after an exception; the early
        // returns above skip it.
        super.initialize(context);
    }

    /**
     * Created on first use and then reused for every message.
     */
    public MobileMessageHelper getMobileMessageHelper() {
        if(mobileMessageHelper == null) {
            mobileMessageHelper = new MobileMessageHelper();
        }
        return mobileMessageHelper;
    }

    public JsonHandler getJsonHandler() {
        if(jsonHandler == null) {
            jsonHandler = new JsonHandler();
        }
        return jsonHandler;
    }

    public String getApplicationID() {
        return getConfigurationOption(PROPERTY_KEY_APPLICATION_ID, null);
    }

    public void setApplicationID(String applicationID) {
        SLog.api("setApplicationID", applicationID);
        // Trims the value before storing; a null argument throws before anything is stored.
        setConfigurationOption(PROPERTY_KEY_APPLICATION_ID, applicationID.trim());
    }

    public String getApplicationVersion() {
        // A configured application.version wins; otherwise the package versionCode is returned as
        // text, e.g. 42 becomes "42", with "unknownVersion" only when the package lookup fails.
        // Reading the package needs application, so this path requires initialize to have run.
        String appVersion = getConfigurationOption(PROPERTY_KEY_APPLICATION_VERSION, null);
        if (appVersion == null) {
            appVersion = "unknownVersion";
            try {
                PackageManager manager = application.getPackageManager();
                PackageInfo info = manager.getPackageInfo(application.getPackageName(), 0);
                appVersion = "" + info.versionCode;

            } catch (PackageManager.NameNotFoundException e) {
                //Can't find package for some reason (should never happen!), use unknownVersion
            }
        }
        return appVersion;
    }

    public void setApplicationVersion(String applicationVersion) {
        SLog.api("setApplicationVersion", applicationVersion);
        // Unlike the ID, tag server and tenant setters, the value is stored without trimming.
        setConfigurationOption(PROPERTY_KEY_APPLICATION_VERSION, applicationVersion);
    }

    public String getTagServer() {
        return getConfigurationOption(PROPERTY_KEY_TAG_SERVER, null);
    }

    public void setTagServer(String tagServer) {
        SLog.api("setTagServer", tagServer);
        setConfigurationOption(PROPERTY_KEY_TAG_SERVER, tagServer.trim());
    }

    public String getTenantID() {
        return getConfigurationOption(PROPERTY_KEY_TENANT_ID, null);
    }

    public void setTenantID(String tenantID) {
        SLog.api("setTenantID", tenantID);
        setConfigurationOption(PROPERTY_KEY_TENANT_ID, tenantID.trim());
    }

    @Override
    public void addAppEvent(String eventType, Map<String, String> parameters) {
        SLog.api("addAppEvent", eventType, parameters);
        addAppEventInternal(new SASCollectorEvent(eventType, parameters), MobileEvent.SessionIndicator.NONE);
    }

    /**
     * Every overload ends in the List version, with NONE as the session indicator unless a caller
     * passes one.
     */
    public void addAppEventInternal(String eventType, Map<String, String> parameters) {
        addAppEventInternal(Arrays.asList(new SASCollectorEvent(eventType, parameters)), MobileEvent.SessionIndicator.NONE);
    }

    public void addAppEventInternal(SASCollectorEvent event) {
        addAppEventInternal(Arrays.asList(event), MobileEvent.SessionIndicator.NONE);
    }

    public void addAppEventInternal(SASCollectorEvent event, MobileEvent.SessionIndicator sessionIndicator) {
        addAppEventInternal(Arrays.asList(event), sessionIndicator);
    }

    public void addAppEventInternal(List<SASCollectorEvent> events, MobileEvent.SessionIndicator sessionIndicator) {
        // Events are queued only when initialized and the list is not null; otherwise they are
        // dropped rather than buffered, so anything sent before initialize is lost. Accepted lists
        // go into one QueueEventTask on the common executor.
        if (isInitialized() && events != null) {
            QueueEventTask task = new QueueEventTask(events, sessionIndicator);
            exec(task);
        } else {
            SLog.w(TAG, "SASCollector is not initialized, discarding events");
        }
    }

    @Override
    public void addAppEvent(SASCollectorEvent event) {
        SLog.api("addAppEvent", event);
        addAppEventInternal(event, MobileEvent.SessionIndicator.NONE);
    }

    @Override
    public void addAppEvents(List<SASCollectorEvent> events) {
        SLog.api("addAppEvents", events);
        addAppEventInternal(events, MobileEvent.SessionIndicator.NONE);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        SLog.api("onConfigurationChanged", newConfig);
        if (isInitialized()) {
            // Guarded because activityListener exists only after initialize has run.
            activityListener.ignoreActivityReload();
        }
    }

    public boolean isInitialized() {
        return this.initialized.get();
    }

    @Override
    public String getDeviceID() {
        return deviceId;
    }

    /**
     * Creates and commits a new ID, marks a first session, clears session data and then derives a
     * new seed exactly as initialize does; forgetting the last identity lets the same identity be
     * sent again for the new device. Before initialize nothing changes.
     */
    public void resetDeviceID() {
        SLog.api("resetDeviceID");
        if(isInitialized()) {
            SLog.d(SASCollector.TAG, "Resetting Device ID");
            this.deviceId = idProvider.generateID();
            SLog.d(TAG, "Generated new device ID: %s", this.deviceId);
            this.getSessionData().setFirstSession(true);
            sharedPreferences.edit().putString("device.id", deviceId).commit();
            sessionData.clear();

            int uuid16 = Integer.parseInt(deviceId.substring(0, 2), 16) << 8;
            uuid16 |= Integer.parseInt(deviceId.substring(deviceId.length() - 2), 16);
            sessionData.setDeviceIdSeed(uuid16);
            lastIdentityType = null;
            lastIdentityValue = null;
        } else {
            SLog.w(TAG, "SASCollector is not initialized, device ID will not be reset.");
        }
    }

    /**
     * Shares the last-identity fields with identity(), so a pair sent through either path
     * suppresses the same pair on the other. Arguments are (type, value), the reverse order of
     * identity().
     */
    public void identityWithType(String type, String value) {
        SLog.dapi("identityWithType", type, value);

        //Check and discard any duplicate identity requests
        if (lastIdentityType != null && lastIdentityValue != null) {
            // A null value or type never matches here, so such requests are always sent on.
            if (lastIdentityValue.equals(value) && lastIdentityType.equals(type)) {
                SLog.w(TAG, "Discarding duplicate identity %s %s", type, value);
                return;
            }
        }

        Map<String, String> props = new HashMap<>();
        props.put("logon_type", type);
        props.put("logon_value", value);
        // The pair is remembered before the event is queued, whatever addAppEventInternal then
        // does with it.
        lastIdentityType = type;
        lastIdentityValue = value;
        InternalSingleton.get().addAppEventInternal("identity", props);
    }

    public void newPage(String newUri) {
        SLog.api("newPage", newUri);
        Map<String, String> props = new HashMap<>();
        props.put("uri", newUri);

        //Validate URI, don't send malformed or invalid uri values
        try {
            new URI(newUri);
            InternalSingleton.get().addAppEventInternal("load", props);
        } catch (URISyntaxException e) {
            SLog.e(TAG, "Invalid URI (%s) :: %s", newUri, e.getMessage());
        }
    }


    public SessionData getSessionData() {
        return this.sessionData;
    }

    public AppEnvironment getAppEnvironment() {
        return appEnvironment;
    }

    public Application getApplication() {
        return this.application;
    }

    /**
     * Null before initialize and whenever the listener has no current Activity.
     */
    public Activity getCurrentActivity() {
        return activityListener != null ? activityListener.getCurrentActivity() : null;
    }

    public void registerForMobileMessages(String token) {
        SLog.api("registerForMobileMessages", token);
        if(isInitialized()) {
            // The task captures the device ID and application ID as they are now; a later
            // resetDeviceID does not update a token already sent.
            getCommonExecutor().execute(new UpdateToken(token, getDeviceID(), getApplicationID()));
        } else {
            SLog.w(TAG, "SASCollector is not initialized, unable to register for mobile messages.");
        }
    }

    public void setMobileMessagingIcon(int icon) {
        SLog.api("setMobileMessagingIcon", icon);
        if(isInitialized()) {
            // apply updates the in-memory preferences at once and writes to disk in the
            // background; the icon, color and channel settings all persist across restarts.
            sharedPreferences.edit().putInt("mobile.message.icon.resource", icon).apply();
        } else {
            SLog.w(TAG, "SASCollector is not initialized, unable to set mobile messaging icon.");
        }
    }

    public void setMobileMessagingIconColor(int iconColor) {
        if(isInitialized()) {
            sharedPreferences.edit().putInt("mobile.message.icon.color.resource", iconColor).apply();
        } else {
            SLog.w(TAG, "SASCollector is not initialized, unable to set push notification icon color.");
        }
    }

    public void setPushNotificationChannelId(String id) {
        SLog.api("setPushNotificationChannelId", id);
        if(isInitialized()) {
            sharedPreferences.edit().putString("push.notification.channel.id", id).apply();
        } else {
            SLog.w(TAG, "SASCollector is not initialized, unable to set push notificiation channel.");
        }
    }

    public boolean handleMobileMessage(Bundle bundle) {
        SLog.api("handleMobileMessage", bundle);
        // Copies the single MobileMessage string into a map so both entry points share one parser;
        // a bundle without that key yields a null entry and a false result below.
        return handleMobileMessage(Collections.singletonMap("MobileMessage", bundle.getString("MobileMessage")));
    }

    /**
     * Returns true once a MobileMessage string was found, even if its template is missing or
     * unrecognized; false means not initialized, no MobileMessage entry, or any exception while
     * processing.
     */
    public boolean handleMobileMessage(Map<String, String> data) {
        SLog.api("handleMobileMessage", data);
        try {
            if(isInitialized()) {
                String dataStr = data.get("MobileMessage");
                if(dataStr != null) {
                    SLog.d(SASCollector.TAG, "Push data: " + dataStr);
                    JsonHandler jsonHandler = new JsonHandler();
                    PushData pushData = (PushData) jsonHandler.fromJson(dataStr, PushData.class);
                    if(pushData == null) {
                        SLog.w(SASCollector.TAG, "Failed to parse PushData from mobile message.");
                    }
                    if(pushData.template == null) {
                        SLog.e(SASCollector.TAG, "No template specified on message.");
                        return true;
                    } else {
                        SLog.d(SASCollector.TAG, "Processing mobile message with template " + pushData.template);
                        // With application ID "app1" and template "creative.pushNotification" the
                        // spot ID is "app1_creative.pushNotification"; an unset application ID
                        // gives "null_" as prefix.
                        String spotID = String.format("%s_%s", SASCollector.getInstance().getApplicationID(), pushData.template);
                        Map<String, String> messageEventParams = new HashMap<String, String>();
                        // creative_id and task_id are added only when present, while spot_id is
                        // always sent.
                        if (pushData.creativeId != null) {
                            messageEventParams.put("creative_id", pushData.creativeId);
                        }
                        if (pushData.taskId != null) {
                            messageEventParams.put("task_id", pushData.taskId);
                        }
                        messageEventParams.put("spot_id", spotID);

                        // The two in-app templates match case-sensitively and log spot_change with
                        // the NONE indicator, while the push template matches ignoring case and
                        // uses NO_NEW_SESSION; the event is queued before the helper shows the
                        // message.
                        if("creative.mobileInAppMessage.large".equals(pushData.template) || "creative.mobileInAppMessage.small".equals(pushData.template)) {
                            get().addAppEventInternal("spot_change", messageEventParams);
                            //We currently display all inline, dialog and fullscreen all as in-app
                            get().getMobileMessageHelper().handleInAppMessage(application, pushData, dataStr);
                        } else if("creative.pushNotification".equalsIgnoreCase(pushData.template)) {
                            get().addAppEventInternal(new SASCollectorEvent("spot_change", messageEventParams), MobileEvent.SessionIndicator.NO_NEW_SESSION);
                            get().getMobileMessageHelper().handlePushNotification(application, pushData, messageEventParams);
                        } else {
                            SLog.w(TAG, "Unrecognized message template %s", pushData.template);
                        }
                        return true;
                    }
                } else {
                    SLog.d(SASCollector.TAG, "Unrecognized bundle data for mobile message.");
                    return false;
                }
            } else {
                SLog.w(TAG, "SASCollector is not initialized, unable to process mobile message.");
                return false;
            }
        } catch (Exception e) {
            // Any failure, including a parse problem, is logged as a warning and reported as not
            // handled.
            SLog.w(SASCollector.TAG, "Unexpected exception processing mobile message: " + e.getClass().getSimpleName() + " " + e.getMessage());
            return false;
        }
    }

    public void setMobileMessagingDelegate2(SASMobileMessagingDelegate2 delegate) {
        SLog.api("setMobileMessagingDelegate2", delegate);
        this.mobileMessagingDelegate2 = delegate;
    }

    /**
     * Returns whatever was last set, including null; nothing here checks it.
     */
    public SASMobileMessagingDelegate2 getMobileMessagingDelegate2() {
        return this.mobileMessagingDelegate2;
    }

    //Clean up any state that we can. After calling shutdown you will need to call initialize again.
    public void shutdown() {
        SLog.api("shutdown");
        // Before initialize, or after an earlier shutdown, this only logs a warning.
        if(isInitialized()) {

            // Lowered first, so calls arriving during or after shutdown take their not-initialized
            // branches.
            initialized.set(false);

            //Stop offline event manager thread
            //TODO: maybe this isn't needed
            OfflineEventManager.getInstance().stop();

            //Unhook activity listener
            application.unregisterActivityLifecycleCallbacks(activityListener);

            //Clear geofences that are currently being monitored
            if (appEnvironment != null && appEnvironment.hasPlayServices()) {
                // Clearing runs on the common executor, so shutdown returns without waiting;
                // errors are only logged, and shutdown leaves that executor running.
                getCommonExecutor().execute(new Runnable() {
                    public void run() {
                        try {
                            SLog.d(TAG, "Clearing active geofences...");
                            GeofenceManager manager = new GeofenceManager();
                            manager.clearGeofences(application);
                            SLog.d(TAG, "Finished clearing active geofences.");
                        } catch (Exception e) {
                            SLog.w(TAG, "Error clearing geofences: " + e.getMessage());
                        }
                    }
                });
            } else {
                //Geofencing won't be available, so no need to worry about it.
                Log.d(TAG, "Play services not available, geofences will not be cleared.");
            }
            SLog.d(TAG, "Shutdown.");
        } else {
            SLog.w(TAG, "SASCollector is not initialized, ignoring request to shutdown.");
        }
    }

    @Override
    public void startMonitoringLocation() {
        SLog.api("startMonitoringLocation");
        if(isInitialized()) {
            // commit stores the enabled state synchronously before the first update request, so
            // notifyFocus sees monitoring as enabled from then on.
            this.sharedPreferences.edit().putBoolean(PROPERTY_KEY_LOCATION_MONITORING_DISABLED, false).commit();
            locationHelper.requestLocationUpdate(this.application);
        } else {
            SLog.w(TAG, "SASCollector is not initialized, ignoring request to start location monitoring.");
        }
    }

    @Override
    public void disableLocationMonitoring() {
        SLog.api("disableLocationMonitoring");
        if(isInitialized()) {
            // Disabling also cancels any beacon scan and clears geofences on the calling thread,
            // whereas shutdown clears them on the executor.
            this.sharedPreferences.edit().putBoolean(PROPERTY_KEY_LOCATION_MONITORING_DISABLED, true).commit();
            locationHelper.resetState();
            this.disableBeaconScan();
            new GeofenceManager().clearGeofences(this.getApplication());
        } else {
            SLog.w(TAG, "SASCollector is not initialized, ignoring request to disable location monitoring.");
        }
    }

    public boolean getLocationMonitoringDisabled() {
        if(isInitialized()) {
            // Defaults to true, so monitoring counts as disabled until startMonitoringLocation has
            // been called once; before initialize it also answers true.
            return this.sharedPreferences.getBoolean(PROPERTY_KEY_LOCATION_MONITORING_DISABLED, true);
        } else {
            SLog.w(TAG, "SASCollector is not initialized, unable to determine location monitoring flag");
            return true;
        }
    }

    public void notifyFocus(Activity activity) {
        // Called as Activities gain focus; requests a location update with the Activity as context
        // only when monitoring is enabled.
        if(!getLocationMonitoringDisabled() && locationHelper != null) {
            locationHelper.requestLocationUpdate(activity);
        }
    }

    @Override
    public void detachIdentity(DetachIdentityCallback callback) {
        SLog.api("detachIdentity", callback);
        if(isInitialized()) {
            this.lastIdentityType = null;
            this.lastIdentityValue = null;
            // Forgets the last identity so that re-sending it after detaching is not treated as a
            // duplicate; true lets the task know the collector stays running.
            getCommonExecutor().execute(new DetachIdentity(deviceId, true, callback));
        } else {
            SLog.w(TAG, "SASCollector is not initialized, unable to detach identity.");
        }
    }

    @Override
    public void shutdownAndDetachIdentity(DetachIdentityCallback callback) {
        SLog.api("shutdownAndDetachIdentity");
        if(isInitialized()) {
            // Shutdown runs first and leaves the common executor running, so the detach task
            // queued afterwards still executes, with false since the collector is now down.
            shutdown();
            this.lastIdentityType = null;
            this.lastIdentityValue = null;
            getCommonExecutor().execute(new DetachIdentity(deviceId, false, callback));
        } else {
            SLog.w(TAG, "SASCollector is not initialized, ignoring request to shutdown and unable to detach identity.");
        }
    }

    /**
     * Starts a scan only when initialized, Bluetooth is available and enabled, and no scan future
     * exists; each failed check logs and returns.
     */
    public void enableBeaconScan(List<SimpleBeacon> beacons, String geofenceId) {
        SLog.d(TAG, "enableBeaconScan");
        if(isInitialized()) {
            BluetoothManager btManager = (BluetoothManager) this.application.getSystemService(Context.BLUETOOTH_SERVICE);
            if (btManager == null) {
                SLog.w(TAG, "Unable to get BluetoothManager");
                return;
            }
            BluetoothAdapter btAdapter = btManager.getAdapter();
            if (btAdapter == null) {
                SLog.w(TAG, "Unable to get BluetoothAdapter");
                return;
            }

            if (!btAdapter.isEnabled()) {
                SLog.w(TAG, "Ignoring request to enable beacon scan, bluetooth is not enabled.");
                return;
            }
            if (InternalSingleton.beaconScanFuture == null) {
                BeaconScan beaconScan = BeaconScanFactory.newBeaconScan(beacons, geofenceId, this);
                // The default of 20 seconds gives 20000 ms between runs; the long multiplication
                // keeps large configured values from overflowing int, and the first run starts
                // with no delay.
                long frequencyMS = getIntegerConfigurationOption("beacon.frequency.seconds", 20) * 1000L;
                InternalSingleton.beaconScanFuture = getCommonExecutor().scheduleAtFixedRate(beaconScan, 0, frequencyMS, TimeUnit.MILLISECONDS);
            } else {
                SLog.w(TAG, "Ignoring request to enable beacon scan, scan already in progress.");
            }
        } else {
            SLog.w(TAG, "Unable to enable beacon scan, SDK is not initialized");
        }
    }

    public void disableBeaconScan() {
        SLog.d(TAG, "disableBeaconScan");
        // cancel(false) lets a scan already running finish; the future is cleared even when cancel
        // fails, so a later enable can start a new one.
        if (InternalSingleton.beaconScanFuture != null) {
            if (!InternalSingleton.beaconScanFuture.cancel(false)) {
                SLog.e(TAG, "Failed to cancel beacon scan.");
            } else {
                SLog.d(TAG, "Beacon scan canceled");
            }
            InternalSingleton.beaconScanFuture = null;
        }
    }

    @Override
    public void newBeaconInRange(String geofenceId, Beacon beacon) {
        Map<String, String> beaconProps = new HashMap<>();
        beaconProps.put("beacon_uuid", beacon.getUUID());
        beaconProps.put("beacon_major", beacon.getMajor().toString());
        beaconProps.put("beacon_minor", beacon.getMinor().toString());
        beaconProps.put("geofence_id", geofenceId);
        get().addAppEventInternal(new SASCollectorEvent("device_enter_beacon", beaconProps), MobileEvent.SessionIndicator.NO_NEW_SESSION);
        if (geofenceCallback != null) {
            geofenceCallback.beaconDiscovered(beacon.getUUID(), beacon.getMajor(), beacon.getMinor());
        }
    }

    //Tracks identity and sends to server, preventing duplicate events
    @Override
    public void identity(String value, String type, IdentityCallback callback) {
        // Arguments are (value, type), and unlike identityWithType this path does not check
        // isInitialized before handing work to the executor.
        SLog.api("identity", value, type, callback);

        //Check and discard any duplicate identity requests
        if (lastIdentityType != null && lastIdentityValue != null) {
            if (lastIdentityValue.equals(value) && lastIdentityType.equals(type)) {
                SLog.w(TAG, "Discarding duplicate identity %s %s", type, value);
                // A duplicate completes at once with true and sends nothing, so callback must not
                // be null here.
                callback.onComplete(true);
                return;
            }
        }

        lastIdentityType = type;
        lastIdentityValue = value;
        // Remembers the pair before the IdentityTask has run, so a repeat request while it is
        // still pending is also treated as a duplicate.
        getCommonExecutor().execute(new IdentityTask(getApplication(), value, type, getDeviceID(), callback), true);
    }

    public EventCallback getEventCallback() {
        return eventCallback;
    }

    public GeofenceCallback getGeofenceCallback() {
        return geofenceCallback;
    }

    /**
     * Replaces any earlier callback; null stops newBeaconInRange from notifying anyone.
     */
    public void setGeofenceCallback(GeofenceCallback callback) {
        SLog.api("setGeofenceCallback");
        geofenceCallback = callback;
    }

    public void setEventCallback(EventCallback callback) {
        SLog.api("setEventCallback");
        eventCallback = callback;
    }

    public void runOnUiThread(Runnable runnable) {
        // Runs the runnable on the current Activity's UI thread only when that Activity exists and
        // is neither finishing nor destroyed; otherwise it is dropped with a warning, not queued.
        Activity activity = getCurrentActivity();
        if(activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.runOnUiThread(runnable);
        } else {
            SLog.w(SASCollector.TAG, "Current Activity is not valid, unable to execute UI update.");
        }
    }


}
