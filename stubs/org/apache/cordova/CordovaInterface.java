/*
 * Stand-in for Apache Cordova 10.1.1's CordovaInterface, compiled in place of the framework's.
 * The app was built on a patched Cordova whose interface also has onProgressChanged(int); the
 * methods are the ones the app and Cordova's own classes call. MainActivity implements the
 * addition.
 */
package org.apache.cordova;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;

public interface CordovaInterface {
    void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);

    void setActivityResultCallback(CordovaPlugin plugin);

    AppCompatActivity getActivity();

    Context getContext();

    Object onMessage(String id, Object data);

    ExecutorService getThreadPool();

    void requestPermission(CordovaPlugin plugin, int requestCode, String permission);

    void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions);

    boolean hasPermission(String permission);

    /**
     * Shows the page's progress, 0 to 100; 100 means done.
     */
    void onProgressChanged(int progress);
}
