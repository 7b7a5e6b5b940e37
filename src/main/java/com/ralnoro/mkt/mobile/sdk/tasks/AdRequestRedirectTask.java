/*
 * Fetches the ad redirect URL for one spot ID on a task thread and hands the outcome to a
 * ResultHandler. run polls the midtier services until a session exists, then requests the redirect
 * using the collector's device and application IDs. If no session appears within a fixed wait, it
 * gives up with a timeout error. The URL or the error is kept in fields and delivered from the
 * finally block, so a non-null handler gets exactly one of handleResult or handleError.
 */
package com.ralnoro.mkt.mobile.sdk.tasks;

import android.os.SystemClock;

import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.domain.AdRequestRedirect;
import com.ralnoro.mkt.mobile.sdk.domain.ErrorData;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServices;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesException;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesFactory;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

/**
 * <p>
 *  Runnable task which gets a redirect for an ad for a given 
 *  spot ID and passes it to a callback handler.   This task will wait
 *  for the session to be established before attempting.
 * </p>
 * 
 */
public class AdRequestRedirectTask extends
		BaseSASCollectorTask {
	
	public static final String TAG = "AdRequestRedirectTask";
	
	private String redirectUrl = null;
	/**
	 * This is set on a session timeout, on any midtier error other than 404, or on any other
	 * throwable. When it is non-null, the outcome goes to handleError instead of handleResult.
	 */
	private MidtierServicesException exception = null;
	private String spotId = null;
	private ResultHandler handler = null;
	
	/**
	 * Together these bound the session wait: 10000 / 500 allows at most 20 half-second sleeps
	 * before the timeout error is raised.
	 */
	private static final long SESSION_WAIT_TIMEOUT = 10000;
	private static final long SESSION_WAIT_SLEEP = 500;

	public AdRequestRedirectTask(String spotId, ResultHandler handler) {
		this.spotId = spotId;
		this.handler = handler;
	}

	@Override
	public void run() {
		MidtierServices srv = MidtierServicesFactory.newMidtierServices();

		try {
		    long timeRemaining = SESSION_WAIT_TIMEOUT;
		    
		    // wait for session to be established
		    do {
                // The session is checked before any sleep, so an already established session adds
                // no delay.
                if ( srv.hasSession() ) {
                    
                    String deviceId = SASCollector.getInstance().getDeviceID();
                    String appId = SASCollector.getInstance().getApplicationID();
                    
    				AdRequestRedirect response = srv.getAdRequestRedirect(spotId, deviceId, appId);
    				
    				if ( null != response ) {
        	            redirectUrl = response.getUrl();

    				}
    				else {
    					SLog.e(TAG, "Invalid response for ad redirect.");
    				}
    				
    				// The loop exits here whether or not a URL came back, so a null response ends
    				// in handleResult(null).
    				break;
                }
                else {
                    SLog.d(TAG, "Waiting for session...");
                    SystemClock.sleep(SESSION_WAIT_SLEEP);
                    timeRemaining -= SESSION_WAIT_SLEEP;
                    
                    if ( timeRemaining <= 0L ) {
                    	ErrorData errorData = new ErrorData();
                    	errorData.setDetailedMessage("Timeout waiting for session to establish.");
                    	exception = new MidtierServicesException(errorData);
                    	break;
                    }
                }
		    } while ( true );

		} catch (MidtierServicesException e1) {
			// A 404 is logged but not stored in exception, so the handler receives handleResult
			// with a null URL rather than an error.
			if ( e1.getErrorData().getCode() == 404 ) {
				SLog.e(TAG, "Spot ID %s not found.", spotId );
			}
			else {
				SLog.e(TAG, "Error getting Ad redirect: " + e1.getLocalizedMessage());
				exception = e1;
			}
		}
		catch ( Throwable th ) {
			exception = new MidtierServicesException(th);
		}
		finally {
            // This runs on every exit path, including the timeout break.
            if ( null != handler ) {
	            if ( null != exception ) {
	                handler.handleError(exception);
	            }
	            else {
	                handler.handleResult(redirectUrl );
	            }
            }
		}
		
	}
	
	
	/**
	 * <p>
	 *  Interface defining a set of callback methods after an ad request was made.
	 * </p>
	 * 
	 */
	public interface ResultHandler {
		
		public void handleResult(String redirectUrl);
		
		public void handleError(MidtierServicesException ex);
		
	}

}
