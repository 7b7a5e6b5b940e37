/*
 * Runnable whose run method has an empty body, so running it has no effect.
 */
package com.ralnoro.mkt.mobile.sdk.tasks;

public class RequestLocationUpdate implements Runnable {

    @Override
    public void run() {
    }
}
