/*
 * Builds a new header map on each call to headers, so a token change is picked up by the next
 * request. HeaderInterceptor calls it once per request with that request's target name.
 */
package calsator.client.core.net;

import android.app.Activity;
import android.os.Build;

import calsator.client.Constants;
import calsator.client.core.CalsaTor;
import calsator.client.core.interfaces.NetworkHeaderBase;
import calsator.client.util.JsonUtils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The headers every request carries: the platform in X-CalsaTor-UA, and in X-CalsaTor-Header a
 * JSON object with the launcher app, the device id and the auth token held for the target.
 */
public class NetworkHeader extends NetworkHeaderBase {

    private static final Logger mLog = LoggerFactory.getLogger(NetworkHeader.class);

    private Activity mActivity;

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public Map<String, String> headers(String targetName) {
        Map<String, String> headers = new HashMap<>();
        // With SDK level 28, the value is "CalsaTor/", then the platform version, a space, the
        // Android OS name and "/28".
        headers.put(Constants.X_CALSATOR_UA, "CalsaTor/" + Constants.PLATFORM_VERSION + " " + Constants.DEVICE_OS_ANDROID + "/" + Build.VERSION.SDK_INT);

        Map<String, String> header = new HashMap<>();
        header.put(Constants.KEY_LAUNCHER_APP_ID, CalsaTor.get().launcherAppId());
        header.put(Constants.KEY_DEVICE_ID, CalsaTor.get().preference(Constants.KEY_DEVICE_ID));
        // A null target leaves the token entry null instead of asking auth for it, but the key is
        // still put in the map.
        header.put(Constants.KEY_AUTH_TOKEN, targetName == null ? null : CalsaTor.get().auth().getAuthToken(targetName));
        // If JSON encoding fails, the map is returned with only the UA header, so the request goes
        // out without X-CalsaTor-Header.
        try {
            headers.put(Constants.X_CALSATOR_HEADER, JsonUtils.toString(header));
        } catch (Exception e) {
            mLog.error("ERROR: " + e.getMessage());
        }
        return headers;
    }
}
