package com.solvafen.sosim;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.huawei.cordova.hms.push.CordovaHmsMyMessageReceiver;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's start: a Cordova activity that loads the launch page and gives the plugins what they
 * expect of their host: a progress indicator, and the HTTP error and console messages.
 */
public class MainActivity extends CordovaActivity {
    // Made once per process; its base constructor registers it for push messages.
    private static CordovaHmsMyMessageReceiver messageReceiver;

    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createNotificationChannels();
        if (messageReceiver == null) {
            messageReceiver = new CordovaHmsMyMessageReceiver();
        }
        loadUrl(launchUrl);
    }

    @Override
    protected CordovaInterfaceImpl makeCordovaInterface() {
        return new CordovaInterfaceImpl(this) {
            @Override
            public Object onMessage(String id, Object data) {
                return MainActivity.this.onMessage(id, data);
            }

            @Override
            public void onProgressChanged(int progress) {
                progressBar.setProgress(progress);
                progressBar.setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
            }
        };
    }

    /**
     * SoSIMApp answers a failed load with its own reload dialog; Cordova 10.1.1 no longer lets a
     * plugin's answer stop the message, and would also show its error dialog and hide the page.
     */
    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
    }

    @Override
    protected void createViews() {
        super.createViews();
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        int height = Math.round(4 * getResources().getDisplayMetrics().density);
        addContentView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.TOP));
    }

    @Override
    protected void init() {
        super.init();
        SystemWebView webView = (SystemWebView) appView.getView();
        SystemWebViewEngine engine = (SystemWebViewEngine) appView.getEngine();
        webView.setWebViewClient(new SystemWebViewClient(engine) {
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                Map<String, Object> error = new HashMap<>();
                error.put("statusCode", errorResponse.getStatusCode());
                error.put("mimeType", errorResponse.getMimeType());
                error.put("url", request.getUrl().toString());
                appView.getPluginManager().postMessage("onReceivedHttpError", new JSONObject(error));
            }
        });
        webView.setWebChromeClient(new SystemWebChromeClient(engine) {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                appView.getPluginManager().postMessage("onConsoleMessage", consoleMessage);
                return super.onConsoleMessage(consoleMessage);
            }
        });
    }

    /**
     * The channels the reminder and push notifications are posted to; Android drops a notification
     * on a channel that does not exist.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            String reminder = getString(R.string.notification_channel_id_reminder);
            String push = getString(R.string.default_notification_channel_id);
            manager.createNotificationChannel(new NotificationChannel(reminder, reminder, NotificationManager.IMPORTANCE_LOW));
            manager.createNotificationChannel(new NotificationChannel(push, push, NotificationManager.IMPORTANCE_HIGH));
        }
    }
}
