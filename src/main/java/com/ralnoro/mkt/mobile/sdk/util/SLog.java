package com.ralnoro.mkt.mobile.sdk.util;

import android.util.Log;

/**
 * The SDK's logger, over Logcat.
 */
public class SLog {
    public static void w(String tag, String message) {
        Log.w(tag, message);
    }
}
