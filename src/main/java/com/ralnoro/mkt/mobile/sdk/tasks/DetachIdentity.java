/*
 * Detaches a device's identity on the server from a task thread and reports success or failure
 * through an optional callback. When the flag is set, it then marks the session data as a first
 * session and queues a focus event that forces a new session.
 */
package com.ralnoro.mkt.mobile.sdk.tasks;

import android.util.Log;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.SASCollectorEvent;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServices;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesFactory;

/**
 * Runnable task which detaches the identity of a device on the server,
 * optionally starts a new session with a focus event, and reports the
 * outcome to the callback.
 * 
 */
public class DetachIdentity extends BaseSASCollectorTask {

    private final String TAG = "DetachIdentity";
    
    private SASCollector.DetachIdentityCallback callback = null;
    private String deviceId = null;
    private boolean willSendNewFocusEvent;
    
    public DetachIdentity(String deviceId, boolean willSendNewFocusEvent, SASCollector.DetachIdentityCallback callback) {
        this.callback = callback;
        this.deviceId = deviceId;
        this.willSendNewFocusEvent = willSendNewFocusEvent;
    }
    
    
    @Override
    public void run() {
        
        MidtierServices srv = MidtierServicesFactory.newMidtierServices();
        try {
            // This runs before the focus event, so a failed detach skips the new session and goes
            // straight to onComplete(false).
            srv.detachIdentity(deviceId);
            
            if ( willSendNewFocusEvent ) {
            	// A throwable from these calls, even after detachIdentity has returned, still
            	// reports onComplete(false).
            	InternalSingleton.get().getSessionData().setFirstSession(true);
            	InternalSingleton.get().addAppEventInternal(new SASCollectorEvent("focus", null), MobileEvent.SessionIndicator.FORCE_NEW_SESSION);
            }

            if ( null != callback ) {
                callback.onComplete(true);
            }
        }
        catch ( Throwable th )
        {
            Log.e(TAG, "Error detaching identity: " + th.getLocalizedMessage());
            
            if ( null != callback ) {
                callback.onComplete(false);
            }
        }
        
    }

}
