/*
 * Supplies stored basic-auth credentials when a Cordova web view is challenged by one of eight
 * fixed hosts, and leaves every other host to the base plugin. Only the host string is matched, so
 * the realm plays no part, and each listed host gets the same user name.
 */
package org.solvafen.cordova.BasicAuth;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ICordovaHttpAuthHandler;

public class BasicAuthPlugin extends CordovaPlugin {

    private static final String LOG_TAG = "BasicAuthPlugin";

    // Answers HTTP basic auth challenges from the known hosts with fixed credentials
    @Override
    public boolean onReceivedHttpAuthRequest(CordovaWebView view, ICordovaHttpAuthHandler handler, String host, String realm) {
        // The comparison is exact and case-sensitive, and a null host would throw here before the
        // base class is reached.
        if (host.equals("site-one.example")) {
            handler.proceed("user", "PLACEHOLDER_PASSWORD");
            // Returning true tells Cordova that this plugin has answered the challenge.
            return true;
        } else if (host.equals("site-two.example")) {
            handler.proceed("user", "PLACEHOLDER_PASSWORD");
            return true;
        } else if (host.equals("site-three.example")) {
            handler.proceed("user", "PLACEHOLDER_PASSWORD");
            return true;
        } else if (host.equals("site-four.example")) {
            handler.proceed("user", "PLACEHOLDER_PASSWORD");
            return true;
        } else if (host.equals("site-five.example")) {
            handler.proceed("user", "PLACEHOLDER_PASSWORD");
            return true;
        } else if (host.equals("site-six.example")) {
            handler.proceed("user", "PLACEHOLDER_PASSWORD");
            return true;
        } else if (host.equals("site-seven.example")) {
            handler.proceed("user", "PLACEHOLDER_PASSWORD");
            return true;
        } else if (host.equals("site-eight.example")) {
            handler.proceed("user", "PLACEHOLDER_PASSWORD");
            return true;
        }
        // Unlisted hosts fall through to the inherited handling, which decides whether the request
        // is answered.
        return super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }
}
