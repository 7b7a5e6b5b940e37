/*
 * Listens for SMS Retriever broadcasts and passes a one-time code, pulled from the message text,
 * to an SmsListener. requestSms starts retrieval through Google Play services, and onReceive
 * handles the resulting SMS_RETRIEVED_ACTION broadcast. unregister detaches the receiver from a
 * Context and ignores the case where it is no longer registered.
 */
package com.brirara.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SmsRetrieverReceiver extends BroadcastReceiver {

    /**
     * May be null, in which case onReceive does nothing.
     */
    private SmsListener listener;

    public SmsRetrieverReceiver(SmsListener listener) {
        this.listener = listener;
    }

    /**
     * Tries the patterns in order and returns the first capture, or null when none match. For
     * "123456 is your code" the first two patterns fail and "^(\w+) is" yields "123456".
     */
    private String extractCode(String message) {
        Pattern p = Pattern.compile("Please enter (\\w+)");
        Pattern p2 = Pattern.compile("G-(\\w+)");
        Pattern p3 = Pattern.compile("^(\\w+) is");
        Pattern p4 = Pattern.compile(": *(\\w+)");
        Pattern p5 = Pattern.compile("is *(\\w+)");
        Pattern[] patterns = {p, p2, p3, p4, p5};

        for (Pattern pattern : patterns) {
            Matcher m = pattern.matcher(message);
            if (m.find()) {
                return m.group(1);
            }
        }

        return null;
    }

    void requestSms(Context context) {
        // Success or failure of starting the retriever is handed to the two listener objects built
        // here around this receiver.
        Task<Void> task = SmsRetriever.getClient(context).startSmsRetriever();
        task.addOnSuccessListener(new SmsRetrieverSuccessListener(this, context));
        task.addOnFailureListener(new SmsRetrieverFailureListener(this));
    }

    void unregister(Context context) {
        try {
            context.unregisterReceiver(this);
        } catch (Exception e) {
            // Already unregistered
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())
                && listener != null) {
            Bundle extras = intent.getExtras();
            Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

            // The status code picks the branch, and codes other than SUCCESS and TIMEOUT are
            // ignored.
            switch(status.getStatusCode()) {
                case CommonStatusCodes.SUCCESS:
                    String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                    // The extracted code may be null when no pattern matched, and the listener
                    // receives it as is.
                    listener.onCodeReceived(extractCode(message));
                    return;
                case CommonStatusCodes.TIMEOUT:
                    listener.onTimeout();
            }
        }
    }

    interface SmsListener {
        void onCodeReceived(String code);

        void onTimeout();
    }
}
