/*
 * Starts the app to its launcher WebView and plays the page's Device calls through the prompt
 * bridge, checking each decoded reply in turn: app and bizapp info, the network type before and
 * after mobile data goes, device id, model and platform, then the locale. All calls share one
 * view, and the connectivity state the test changes between the two network queries carries over
 * to the second one.
 */
package calsator.client.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.webkit.WebView;

import calsator.client.core.CalsaTor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class DevicePluginTest extends PluginTest {

    @Test
    public void infoActions() throws Exception {
        // Gives the shadowed WebView a current package with a version name before the app starts,
        // so any start-up code that reads it finds one.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        WebView view = start();

        call(view, "c1", "Device", "getAppInfo");
        // The second element of answer is the decoded data, a JSON array whose first item is the
        // info object.
        JSONObject info = new JSONArray(answer(view, "c1")[1]).getJSONObject(0);
        assertEquals("1.0.0", info.getJSONObject("app").getString("version"));
        // The check compares serialized text, so the order of the bizapps (bizcommon, common,
        // main_launcher) and the key order inside each entry must both match.
        assertEquals("[{\"bizappId\":\"bizcommon\",\"title\":\"bizcommon\",\"version\":\"1\"},"
                + "{\"bizappId\":\"common\",\"title\":\"common\",\"version\":\"1\"},"
                + "{\"bizappId\":\"main_launcher\",\"title\":\"main_launcher\",\"version\":\"1\"}]", info.getJSONArray("bizapps").toString());

        // the active network (mobile by default) as the sticky Wi-Fi state broadcast makes it known
        activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        // Running the main looper delivers the broadcast to the app's receivers before the query
        // is made.
        idle();
        call(view, "c2", "Device", "getNetworkInfo");
        // ok expects the success code and keepAlive "false", so this checks that the reply is
        // final as well as its data.
        assertArrayEquals(ok("[{\"type\":\"3G\"}]"), answer(view, "c2"));
        // mobile data goes while Wi-Fi stays off: only a connectivity change tells of it
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // A fresh callback id is needed here: reply returns the latest script naming the id, so
        // reusing c2 would match the earlier "3G" reply at once.
        call(view, "c5", "Device", "getNetworkInfo");
        assertArrayEquals(ok("[{\"type\":\"None\"}]"), answer(view, "c5"));

        call(view, "c3", "Device", "getDeviceInfo");
        JSONArray device = new JSONArray(answer(view, "c3")[1]);
        // Index 1 must equal the stored "deviceId" preference, or "" when none is stored; index 0
        // is not checked.
        assertEquals(CalsaTor.get().preference("deviceId", ""), device.getString(1));
        assertEquals(Build.MODEL, device.getString(2));
        assertEquals("Android", device.getString(3));

        call(view, "c4", "Device", "getLocale");
        // Country and language come from the test environment's default locale.
        assertArrayEquals(ok("[{\"country\":\"US\",\"language\":\"en\"}]"), answer(view, "c4"));
    }
}
