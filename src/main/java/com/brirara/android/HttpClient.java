/*
 * Sends GET and POST requests through HttpURLConnection and returns an HttpResponse holding the
 * status code and, for HTTP 200 only, the Content-Type header and the full body. Each request
 * opens a fresh connection with 10-second connect and read timeouts and, for HTTPS, a socket
 * factory from a TLSv1.2 SSLContext. GET always refuses plain HTTP, while POST refuses it unless
 * the caller sets checkSupportNonSecuredConnection. Request headers are set before any body is
 * written, and for POST the body is written and closed before the status is read.
 */
package com.brirara.android;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class HttpClient {
    
    private static final String TAG = "HttpClient";

    /**
     * Builds a TLSv1.2 context with the default key managers, trust managers and random source
     * (the three nulls) and installs its socket factory on this one connection.
     */
    private static void enableTls12(HttpsURLConnection connection)
            throws KeyManagementException, NoSuchAlgorithmException {
        final SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(null, null, null);

        connection.setSSLSocketFactory(context.getSocketFactory());
    }

    /**
     * Copies the stream into memory in 4096-byte chunks until read reports no more bytes, so the
     * whole body is held at once. An empty body yields an empty array.
     */
    private byte[] readBody(InputStream inputStream) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            byte[] buf = new byte[4096];
            int length;

            while ((length = inputStream.read(buf)) > 0) {
                baos.write(buf, 0, length);
            }
            return baos.toByteArray();
        } finally {
            try {
                baos.close();
            } catch (Exception e) {
                Log.e(TAG, "Failed to close ByteArrayOutputStream!", e);
            }
        }
    }

    HttpResponse get(final String url)
            throws IOException, KeyManagementException, NoSuchAlgorithmException {
        // Plain GET with no extra headers; the two-argument get handles the null map.
        return get(url, null);
    }

    HttpResponse post(final String body, final String url, final String contentType)
            throws IOException, KeyManagementException, NoSuchAlgorithmException {
        // Content-Type is the only header this overload sends. It passes false, so non-HTTPS URLs
        // are refused.
        final Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", contentType);

        return post(body, url, headers, false);
    }

    /**
     * headers must not be null here, unlike in get.
     */
    HttpResponse post(final String body, final String url,
                      Map<String, String> headers, boolean checkSupportNonSecuredConnection)
            throws IOException, KeyManagementException, NoSuchAlgorithmException {
        final HttpResponse result = new HttpResponse();

        final HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);

        // Plain HTTP goes through only when the caller opts in; otherwise an IOException is thrown
        // before anything is sent.
        if (connection instanceof HttpsURLConnection) {
            enableTls12((HttpsURLConnection)connection);
        } else if (!checkSupportNonSecuredConnection) {
            throw new IOException("Supported only TLS connections");
        }

        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Headers have to be set before getOutputStream, because opening the output stream
        // connects, and header changes after that are rejected.
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }

        final OutputStream outputStream = connection.getOutputStream();
        // The body is encoded with the charset constant from UsdkThreeDS2ServiceImpl.
        final OutputStreamWriter writer = new OutputStreamWriter(
                outputStream,
                UsdkThreeDS2ServiceImpl.CHARSET);

        writer.write(body);
        writer.flush();
        // Closing the writer completes the request body before getResponseCode waits for the
        // reply.
        writer.close();

        outputStream.close();

        // Only 200 counts as success. Any other status, including 201, leaves success false and
        // both body and contentType null.
        result.statusCode = connection.getResponseCode();
        if (result.statusCode == HttpURLConnection.HTTP_OK) {
            result.success = true;
            result.contentType = connection.getHeaderField("Content-Type");
            result.body = readBody(connection.getInputStream());
        }

        return result;
    }

    HttpResponse get(final String url, final Map<String, String> headers)
            throws IOException, KeyManagementException, NoSuchAlgorithmException {
        final HttpResponse result = new HttpResponse();

        final HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);

        // Unlike post, get has no opt-in for plain HTTP.
        if (connection instanceof HttpsURLConnection) {
            enableTls12((HttpsURLConnection)connection);
        } else {
            throw new IOException("Supported only TLS connections with ACS");
        }

        connection.setRequestMethod("GET");
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        result.statusCode = connection.getResponseCode();
        if (result.statusCode == HttpURLConnection.HTTP_OK) {
            result.success = true;
            result.contentType = connection.getHeaderField("Content-Type");
            result.body = readBody(connection.getInputStream());
        }

        return result;
    }

    /**
     * Non-static inner class, so each instance belongs to an HttpClient. One is created per
     * request and filled in before it is returned.
     */
    class HttpResponse {
        boolean success = false;
        String contentType;
        byte[] body;
        int statusCode;
    }

    /**
     * SSLSocketFactory wrapper that forwards each call to the delegate and limits any SSLSocket it
     * creates to TLSv1.2.
     */
    private static class TlsSocketFactory extends SSLSocketFactory {

        private static final String[] enabledProtocols = new String[]{"TLSv1.2"};
        private final SSLSocketFactory delegate;

        TlsSocketFactory(SSLSocketFactory factory) {
            this.delegate = factory;
        }

        private Socket applyTlsProtocols(Socket socket) {
            // Non-SSL sockets are returned unchanged.
            if (socket instanceof SSLSocket) {
                ((SSLSocket)socket).setEnabledProtocols(enabledProtocols);
            }
            return socket;
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose)
                throws IOException {
            return applyTlsProtocols(delegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return applyTlsProtocols(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
                throws IOException {
            return applyTlsProtocols(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return applyTlsProtocols(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
                                   int localPort) throws IOException {
            return applyTlsProtocols(
                    delegate.createSocket(address, port, localAddress, localPort));
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }
    }
}
