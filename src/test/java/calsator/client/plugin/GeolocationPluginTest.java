/*
 * Grants fine location, enables the GPS and network providers, and drives Geolocation through
 * simulated fixes. A one-shot getCurrentPosition is answered by the first fix; a watch answers
 * each fix on the same callback id with keepAlive true until clearWatch, after which fixes add no
 * scripts. Duplicate or unknown watch ids and a non-numeric interval are checked for their error
 * replies.
 */
package calsator.client.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;

import calsator.android.core.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

public class GeolocationPluginTest extends PluginTest {

    /**
     * Longitude is fixed at 127.0. The time in ms is also set as elapsed realtime in ns (1000 ms
     * gives 1,000,000,000 ns), so each later fix is newer on both clocks.
     */
    private static Location at(double latitude, long time) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(127.0);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1000000);
        return location;
    }

    /**
     * Reads coords.latitude from the first object of the decoded reply data.
     */
    private static double latitude(String[] answer) throws Exception {
        return new JSONArray(answer[1]).getJSONObject(0).getJSONObject("coords").getDouble("latitude");
    }

    @Test
    public void currentPositionAndWatch() throws Exception {
        // Permission must be granted before start so the plugin may register for updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WebView view = start();
        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        call(view, "c1", "Geolocation", "getCurrentPosition");
        // A simulated fix reaches only registered listeners, so the test waits until the plugin
        // has registered one.
        waitFor(() -> !locations.getLocationUpdateListeners().isEmpty());
        locations.simulateLocation(at(37.5, 1000));
        assertEquals(37.5, latitude(answer(view, "c1")), 0);

        call(view, "c2", "Geolocation", "watchPosition", "0", "w1");
        waitFor(() -> !locations.getLocationUpdateListeners().isEmpty());
        locations.simulateLocation(at(37.6, 2000));
        assertEquals(37.6, latitude(answer(view, "c2")), 0);
        locations.simulateLocation(at(37.7, 3000));
        // The second fix is delivered on the looper before the latest c2 reply is read.
        idle();
        String[] second = answer(view, "c2");
        assertEquals(37.7, latitude(second), 0);
        // keepAlive "true" shows that the watch callback stays open for further fixes.
        assertEquals("true", second[2]);

        // a watch id in use, or an interval that is no number, still answers the page
        call(view, "c3", "Geolocation", "watchPosition", "0", "w1");
        // Reusing the active watch id w1 fails with E22004; only the code is checked.
        assertEquals("E22004", answer(view, "c3")[0]);
        call(view, "c4", "Geolocation", "watchPosition", "often", "w2");
        // "often" is not a number, so the interval check answers E22001 with the invalid-parameter
        // message.
        assertArrayEquals(error("E22001", R.string.plugin_invalid_parameter), answer(view, "c4"));

        call(view, "c5", "Geolocation", "clearWatch", "w1");
        assertArrayEquals(ok("[]"), answer(view, "c5"));
        // The script count before a new fix; it must not grow once the watch is cleared.
        int replies = scripts(view).size();
        locations.simulateLocation(at(37.8, 4000));
        idle();
        assertEquals(replies, scripts(view).size());
        call(view, "c6", "Geolocation", "clearWatch", "w1");
        // Clearing w1 a second time finds no watch and answers E22004.
        assertEquals("E22004", answer(view, "c6")[0]);
    }
}
