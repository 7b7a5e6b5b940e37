/*
 * Checks that HttpURLConnectionFactory hands out one shared instance. Its open must return a
 * connection for a plain http URL without connecting, and log one warning for the unencrypted
 * scheme.
 */
package com.ralnoro.mkt.mobile.sdk.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpURLConnectionFactoryTest {
    @Test
    public void opensPlainHttpWithoutConnectingAndWarns() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port. Closing the socket at once leaves
        // nothing listening there, so any attempt to connect would fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Nothing listens on the port: connecting would fail.
        HttpURLConnection connection = HttpURLConnectionFactory.getInstance().open(new URL("http://127.0.0.1:" + port + "/"));
        assertEquals("http://127.0.0.1:" + port + "/", connection.getURL().toString());
        assertSame(HttpURLConnectionFactory.getInstance(), HttpURLConnectionFactory.getInstance());

        List<ShadowLog.LogItem> warnings = ShadowLog.getLogsForTag("HttpURLConnectionFactory");
        assertEquals(1, warnings.size());
        assertEquals(Log.WARN, warnings.get(0).type);
        // The single open call must log exactly one warning, at WARN level and with this exact
        // text.
        assertEquals("Opening unsecured HTTP channel.", warnings.get(0).msg);
    }
}
