package com.ralnoro.mkt.mobile.sdk.tasks;

import android.content.Context;
import android.location.Location;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.domain.GeofenceContainer;
import com.ralnoro.mkt.mobile.sdk.domain.SimpleGeofence;
import com.ralnoro.mkt.mobile.sdk.loc.GeofenceManager;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServices;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesFactory;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Class which encapsulates all the needed logic to load and register
 * geofences with the {@link GeofenceManager}.  This process must be 
 * performed in the background to perform asynchronous HTTP requests 
 * to the MIS server.
 * </p>
 * 
 */
public class LoadGeofencesTask extends
        BaseSASCollectorTask {

    private final String TAG = "LoadGeofencesTask";
    
    private Context context = null;
    private Location location = null;
    
    public LoadGeofencesTask(Context context, Location location) {
        this.location = location;
        this.context = context;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        MidtierServices srv = MidtierServicesFactory.newMidtierServices();
        try {
        	
        	// the beacon manager may be actively scanning - turn it off
        	((InternalSingleton)SASCollector.getInstance()).disableBeaconScan();
        	
        	// Beacon scanning is already off at this point, even when Play Services are missing
        	// and no geofences are queried. A null location throws below and is only logged by the
        	// catch.
        	if ( InternalSingleton.get().getAppEnvironment().hasPlayServices() ) {
	            // get geofences from server
	            GeofenceContainer container = srv.getGeofences(location.getLatitude(), location.getLongitude());
	         
	            // unpack geofence container and put into usable format
	            if ( null != container ) {
	            
	                // Remote regions come first and the bounding region last. An empty array is
	                // passed on when the container holds neither.
	                List<SimpleGeofence> mergedFences = new ArrayList<SimpleGeofence>();
    				// collect the remote geofences to maintain
                    if ( null != container.getRegions() ) {
                        for ( SimpleGeofence remoteFence : container.getRegions() ) {
                            mergedFences.add(remoteFence);
                        }
                    }

                    // append the bounding region
	                if ( null != container.getBoundingRegion() ) {
	                    // The bounding region is always registered under the fixed ID "INDEX",
	                    // replacing whatever ID the server sent.
	                    container.getBoundingRegion().setId("INDEX");
	                    mergedFences.add(container.getBoundingRegion());
	                }
	                
	                // send to geofence manager with the new list of geofences
	                new GeofenceManager().setGeofences(context, mergedFences.toArray(new SimpleGeofence[0]));
	            } else {
                    // A null container means the server returned nothing for this location.
                    SLog.d(TAG, "No geofences available for this app.");
	            }
        	}
        	else {
                SLog.w(TAG, "Play services not available, geofences will not be queried.");
        	}
        } catch (Throwable e) {
            SLog.e(TAG, "Error refreshing geofences: " + e.getLocalizedMessage());
            SLog.fullException(TAG, "Refreshing Geofences", e);
        }
    }
}
