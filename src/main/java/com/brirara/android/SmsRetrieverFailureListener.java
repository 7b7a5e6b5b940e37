package com.brirara.android;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * The SMS Retriever could not start: logged, and the receiver stays unregistered.
 */
class SmsRetrieverFailureListener implements OnFailureListener {

    private static final String TAG = "SmsRetrieverReceiver";

    private final SmsRetrieverReceiver receiver;

    SmsRetrieverFailureListener(SmsRetrieverReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onFailure(Exception e) {
        Log.w(TAG, "SMS Retriever failed to start for " + receiver, e);
    }
}
