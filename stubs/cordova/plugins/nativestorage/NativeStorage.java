/*
 * Stand-in for the NativeStorage Cordova plugin: the served npm plugin lives in the default package
 * and has no Java setItem/getItem. Values live in the SharedPreferences file "NativeStorage", as
 * that plugin keeps them.
 */
package cordova.plugins.nativestorage;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NativeStorage extends CordovaPlugin {
    // json: the value is kept JSON-encoded, the form in which the page's NativeStorage.setItem and
    // getItem store and read it, so the page and the app share one item; the app always passes true.
    public void setItem(String key, String value, boolean json) {
        preferences().edit().putString(key, json ? JSONObject.quote(value) : value).commit();
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public String getItem(String key, boolean json) {
        String value = preferences().getString(key, null);
        if (!json || value == null) {
            return value;
        }
        try {
            return String.valueOf(new JSONTokener(value).nextValue());
        } catch (JSONException e) {
            return null;
        }
    }

    private SharedPreferences preferences() {
        return cordova.getContext().getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
    }
}
