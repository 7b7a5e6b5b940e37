package com.ralnoro.mkt.mobile.sdk.tasks;

import android.content.Context;
import android.util.Log;

import com.ralnoro.mkt.mobile.sdk.DeviceAndApplicationInfoHelper;
import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.domain.IdentityData;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServices;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesFactory;

import java.util.Map;

/**
 * <p>
 *  Runnable task which will send the {@code identity} API to the
 *  server as a background task.  This is so the UI thread
 *  does not get tied up and can service other UI events.   This class
 *  will run the task and execute the specified callback.
 * </p>
 * 
 */
public class IdentityTask extends
        BaseSASCollectorTask {

    private final String TAG = "IdentityTask";
    
    private Context context;
    private SASCollector.IdentityCallback callback = null;
    private String value = null;
    private String type = null;
    private String deviceId = null;
    
    /**
     * Creates a new {@code IdentityTask} to perform on
     * a background thread.  Callback will be executed after 
     * the identity data is posted to the server.
     * 
     * @param context Context used to collect device information.
     * @param value The identity value.
     * @param type The type of identity
     * @param deviceId The device ID being updated
     * @param callback Callback to execute when identity information is sent to the server.
     */
    public IdentityTask(Context context, String value, String type, String deviceId, SASCollector.IdentityCallback callback) {
        this.context = context;
        this.value = value;
        this.type = type;
        this.deviceId = deviceId;
        this.callback = callback;
    }


    @Override
    public void run() {
        
        MidtierServices srv = MidtierServicesFactory.newMidtierServices();
        try {
            // Device and app details are gathered when the task runs, not when it is created.
            Map<String, String> appDev = DeviceAndApplicationInfoHelper.buildDeviceInfo(context);
            IdentityData idData = new IdentityData();
            idData.setType(type);
            idData.setValue(value);
            idData.setAppId(SASCollector.getInstance().getApplicationID());
            // The load ID is read at send time, so it is whichever load is current when the task
            // runs.
            idData.setLoadId(InternalSingleton.get().getSessionData().getCurrentLoadId());
            idData.setVariables(appDev);
            

            // A failure while building the data or sending it is reported as onComplete(false).
            srv.identity(deviceId, idData);
            
            if ( null != callback ) {
                callback.onComplete(true);
            }
        }
        catch ( Throwable th )
        {
            // This also catches exceptions thrown from onComplete(true), in which case the
            // callback is then called again with false.
            Log.e(TAG, "Error sending identity: " + th.getLocalizedMessage());
            
            if ( null != callback ) {
                callback.onComplete(false);
            }
        }
        
    }

}
