package com.ralnoro.mkt.mobile.sdk.server;

import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * <p>
 *  {@code HttpURLConnectionFactory} is a centralized location for configuring 
 *  HTTP client behavior for all requests connecting to the SAS Mobile Intelligence
 *  servers.
 * </p>
 * 
 */
public class HttpURLConnectionFactory {

    private final String TAG = "HttpURLConnectionFactory";

    private static HttpURLConnectionFactory instance = null;

    private HttpURLConnectionFactory() {
    }

    /**
     * Created on the first call; every later call returns that same instance.
     */
    public static HttpURLConnectionFactory getInstance()
    {
        if ( null == instance )
        {
            instance = new HttpURLConnectionFactory();
        }

        return instance;
    }
    
    
    /**
     * Creates and opens an HttpURLConnection for the specified URL.
     * Logs a warning when the connection is not secured.
     */
    public HttpURLConnection open(URL url) throws IOException
    {
        // openConnection does not contact the server yet; the request is sent when the caller
        // connects or reads from the returned connection.
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        if ( !(connection instanceof HttpsURLConnection) ) {
            // Plain HTTP is still allowed; it is only logged, and the connection is returned as
            // is.
            SLog.w(TAG, "Opening unsecured HTTP channel.");
        }

        return connection;
    }
}
