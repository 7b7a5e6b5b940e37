package com.brirara.android;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Once the SMS Retriever has started, registers the receiver for its broadcast.
 */
class SmsRetrieverSuccessListener implements OnSuccessListener<Void> {

    private final SmsRetrieverReceiver receiver;
    private final Context context;

    SmsRetrieverSuccessListener(SmsRetrieverReceiver receiver, Context context) {
        this.receiver = receiver;
        this.context = context;
    }

    @Override
    public void onSuccess(Void unused) {
        IntentFilter filter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // The broadcast comes from Play services, another app, so Android 13 and later need it
        // exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
}
