/*
 * Handles a tap on a push notification, which opens this activity with the message data as extras.
 * If extras are present, they are marked with wasTapped. They go straight to HMSPush.sendMessage
 * when a notification callback context is set, and are queued with addMessageToNotificationStack
 * otherwise. The activity then finishes and starts the app's launch activity.
 */
package com.huawei.cordova.hms.push;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class CordovaHmsMessageActivity extends Activity {
    private static String TAG = "CordovaHmsMessageActivity";

    @Override  
      public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
		 Log.d(TAG, "==> CordovaHmsMessageActivity onCreate");
      // Without extras nothing is forwarded, but the activity still closes and reopens the app.
      if (getIntent().getExtras() != null) {
        Bundle extras = getIntent().getExtras();
        // Add an extra here indicating that the notification was tapped
        extras.putBoolean("wasTapped", true);
        if (HMSPush.getStaticNotificationCallbackContext() != null) {
          HMSPush.sendMessage(extras, HMSPush.getStaticApplicationContext());
        } else {
          HMSPush.addMessageToNotificationStack(extras);
        }
      }
      finish();
      forceMainActivityReload();
    }

	private void forceMainActivityReload() {
	    PackageManager pm = getPackageManager();
	    Intent launchIntent = pm.getLaunchIntentForPackage(getApplicationContext().getPackageName());
	    startActivity(launchIntent);
	}

	@Override	
	protected void onResume() {
		super.onResume();
		 Log.d(TAG, "==> CordovaHmsMessageActivity onResume");
	}
	
	@Override
	public void onStart() {
		super.onStart();
         Log.d(TAG, "==> CordovaHmsMessageActivity onStart");
	}

	@Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "==> CordovaHmsMessageActivity onStop");
    }
	
	/**
	 * Builds an intent to this activity with fixed title, body and channelId extras and returns it
	 * as an intent: scheme URI string.
	 */
	public String intentToUrlTest(){
		Intent intent = new Intent(this, CordovaHmsMessageActivity.class);
        intent.putExtra("title", "This is title");
        intent.putExtra("body", "This is body");
        intent.putExtra("channelId", "inbox");
		return intent.toUri(Intent.URI_INTENT_SCHEME);
	}

}
