/*
 * Checks SmsRetrieverReceiver under Robolectric. Registered by hand, it must turn SMS Retriever
 * broadcasts into code or timeout calls on its listener, ignore other actions and stop after
 * unregistering. When Play services is absent, it must only log the failure. Each broadcast is
 * delivered before the helper returns, so every assertion sees the listener's calls, in order,
 * through the heard list.
 */
package com.brirara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsRetrieverReceiverTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    /**
     * The listener records each call as a string, so one list assertion checks both the order and
     * the kind of the calls.
     */
    private final SmsRetrieverReceiver receiver = new SmsRetrieverReceiver(new SmsRetrieverReceiver.SmsListener() {
        public void onCodeReceived(String code) {
            heard.add("code " + code);
        }

        public void onTimeout() {
            heard.add("timeout");
        }
    });

    private void broadcast(String action, int statusCode, String message) {
        context.sendBroadcast(new Intent(action)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(statusCode))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message));
        // sendBroadcast only queues delivery; idling the main looper runs onReceive before the
        // next broadcast or assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void retrievedSmsGivesCodeOrTimeout() {
        context.registerReceiver(receiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION), Context.RECEIVER_EXPORTED);

        broadcast(SmsRetriever.SMS_RETRIEVED_ACTION, CommonStatusCodes.SUCCESS, "G-123456 is your code");
        broadcast(SmsRetriever.SMS_RETRIEVED_ACTION, CommonStatusCodes.SUCCESS, "Please enter 4711");
        broadcast(SmsRetriever.SMS_RETRIEVED_ACTION, CommonStatusCodes.SUCCESS, "Hello there");
        broadcast(SmsRetriever.SMS_RETRIEVED_ACTION, CommonStatusCodes.TIMEOUT, null);
        broadcast(SmsRetriever.SMS_RETRIEVED_ACTION, CommonStatusCodes.CANCELED, "G-999 is your code");
        // Five broadcasts give four calls: both digit runs come out as codes, the message without
        // digits still calls onCodeReceived with null, TIMEOUT calls onTimeout, and CANCELED calls
        // nothing.
        assertEquals(List.of("code 123456", "code 4711", "code null", "timeout"), heard);

        receiver.unregister(context);
        // Unregistering twice must not throw, and the size staying at four shows the last
        // broadcast reaches no listener.
        receiver.unregister(context);
        broadcast(SmsRetriever.SMS_RETRIEVED_ACTION, CommonStatusCodes.SUCCESS, "G-1 is your code");
        assertEquals(4, heard.size());
    }

    @Test
    public void otherActionsAreIgnored() {
        // Registered under another action, the receiver still gets this intent, so the empty list
        // shows that the receiver checks the action itself.
        context.registerReceiver(receiver, new IntentFilter("other.ACTION"), Context.RECEIVER_EXPORTED);
        broadcast("other.ACTION", CommonStatusCodes.SUCCESS, "G-123456 is your code");
        assertTrue(heard.isEmpty());
    }

    @Test
    public void requestSmsWithoutPlayServicesFailsAndRegistersNothing() {
        // Robolectric has no Play services, so the start task is expected to fail and reach
        // SmsRetrieverFailureListener, not the success listener that would register the receiver.
        receiver.requestSms(context);
        // Play services answers on its own handler thread, then on the main looper.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        // The main looper is idled once more because the loop above may have posted the failure
        // callback to it.
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> failures = ShadowLog.getLogsForTag("SmsRetrieverReceiver");
        assertEquals(1, failures.size());
        // The logged throwable must be the ApiException carrying API_NOT_CONNECTED, which is the
        // one warning the failure listener writes under this tag.
        assertEquals(CommonStatusCodes.API_NOT_CONNECTED, ((ApiException) failures.get(0).throwable).getStatusCode());
        // No registered receiver may be this instance; that registration is what
        // SmsRetrieverSuccessListener.onSuccess would have added.
        for (ShadowApplication.Wrapper wrapper : shadowOf(context).getRegisteredReceivers()) {
            assertFalse(wrapper.getBroadcastReceiver() == receiver);
        }
    }
}
