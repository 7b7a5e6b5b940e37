/*
 * Checks MainActivity's launch: the web view shows the bundled launch page, the four plugins the
 * app relies on are loaded, and text zoom stays at 100 percent, so the system font size does not
 * scale the page.
 */
package com.solvafen.sosim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final LaunchedApp app = new LaunchedApp();

    @After
    public void closeApp() {
        app.close();
    }

    @Test
    public void startLoadsLaunchPageAndPluginsWithTextZoomFixed() {
        assertEquals("file:///android_asset/www/index.html", app.webView.getUrl());
        // Each name is also the message of its assertion, so a failure names the missing plugin.
        for (String name : new String[] {"SoSIMApp", "BasicAuth", "NativeStorage", "HMSPush"}) {
            assertNotNull(name, app.pluginManager.getPlugin(name));
        }
        assertEquals(100, app.webView.getSettings().getTextZoom());
    }
}
