package com.ralnoro.mkt.mobile.sdk.tasks;

import android.util.Log;

import com.ralnoro.mkt.mobile.sdk.server.MidtierServices;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesFactory;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

/**
 * <p>
 *  Runnable task which will send the {@code updateToken} API to the
 *  server as a background task while the UI thread is able to process other events.
 * </p>
 * 
 */
public class UpdateToken extends
        BaseSASCollectorTask {

    private final String TAG = "UpdateToken";
    
    private String token = null;
    private String appId = null;
    private String deviceId = null;
    
    /**
     * Creates a new {@code UpdateToken} task to perform on
     * a background thread.
     * 
     * @param token The token to send to the server.
     * @param deviceId The device ID the token belongs to.
     * @param appId The application ID.
     */
    public UpdateToken(String token, String deviceId, String appId) {
    	this.token = token;
        this.deviceId = deviceId;
        this.appId = appId;
    }
    
    @Override
    public void run() {
        // Only the device ID is logged, not the token.
        SLog.d(TAG, "Sending token for device %s", deviceId);
        MidtierServices srv = MidtierServicesFactory.newMidtierServices();
        try {
        	// Failures are only logged and there is no callback, so the caller cannot learn
        	// whether the update succeeded. Errors other than Exception propagate out of run.
        	srv.updateToken(deviceId, token, appId);
        }
        catch ( Exception e )
        {
            Log.e(TAG, "Error sending token: " + e.getLocalizedMessage());
        }
        
    }

}
