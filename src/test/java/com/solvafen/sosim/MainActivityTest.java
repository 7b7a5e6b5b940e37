package com.solvafen.sosim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsLaunchPageAndPluginsWithTextZoomFixed() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        SystemWebView webView = activity.findViewById(100);
        assertEquals("file:///android_asset/www/index.html", webView.getUrl());
        PluginManager pluginManager = webView.getCordovaWebView().getPluginManager();
        for (String name : new String[] {"SoSIMApp", "BasicAuth", "NativeStorage", "HMSPush"}) {
            assertNotNull(name, pluginManager.getPlugin(name));
        }
        assertEquals(100, webView.getSettings().getTextZoom());
    }
}
