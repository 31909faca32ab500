/*
 * Reports device location to OnResultListener callbacks, either once or as a repeating watch keyed
 * by an id. The static entry points forward to a caller-supplied LocationObserver, optionally
 * after a fine-location permission check that reports -999999 on denial. Each observer request
 * first refreshes provider availability through checkProvider, whose flags then choose which
 * providers are queried. One-shot requests try a cached fix first, while watches keep their
 * listeners in mWatchIdMap until stop removes them. HoneLocationListener turns each platform fix
 * into a LocationData, reported with code 1.
 */
package calsator.client.deviceapis;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonInclude;

import calsator.android.core.R;
import calsator.client.core.listener.OnResultListener;
import calsator.client.permission.PermissionUtils;

import java.io.Serializable;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DAPGeolocation {
    private static final Logger mLog = LoggerFactory.getLogger(DAPGeolocation.class);
    /**
     * These static methods only delegate, and all state lives in the supplied observer.
     */
    public static void getCurrentPosition(LocationObserver observer, OnResultListener<LocationData> listener) {
        observer.start(listener);
    }

    public static void watchPosition(LocationObserver observer, String watchId, int interval, OnResultListener<LocationData> listener) {
        observer.start(watchId, interval, listener);
    }

    public static boolean clearWatch(LocationObserver observer, String watchId) {
        return observer.stop(watchId);
    }

    public static void permissionGetCurrentPosition(Activity activity, LocationObserver locationObserver, OnResultListener<LocationData> listener) {
        PermissionUtils.checkPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0, (requestCode, granted) -> {
            if (granted) {
                getCurrentPosition(locationObserver, listener);
            } else {
                listener.onResult(-999999, null);
            }
        });
    }

    public static void permissionWatchPosition(Activity activity, LocationObserver locationObserver, String watchId, int interval, OnResultListener<LocationData> listener) {
        PermissionUtils.checkPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0, (requestCode, granted) -> {
            if (granted) {
                watchPosition(locationObserver, watchId, interval, listener);
            } else {
                listener.onResult(-999999, null);
            }
        });
    }

    public static void permissionClearWatch(Activity activity, LocationObserver locationObserver, String watchId, OnResultListener<String> listener) {
        PermissionUtils.checkPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0, (requestCode, granted) -> {
            if (granted) {
                clearWatch(locationObserver, watchId);
                // This reports 1 with an empty string whatever clearWatch returned, so an unknown
                // id also yields 1.
                listener.onResult(1, "");
            } else {
                listener.onResult(-999999, null);
            }
        });
    }

    /**
     * Null fields are left out when serialized, so an error result carries no coords and a fix
     * carries no error.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class LocationData implements Serializable {
        private static final long serialVersionUID = -7563578773419805642L;

        String error;

        public GpsData coords;

        /**
         * Holds the same fix time as timestamp, since both are always set together.
         */
        @Deprecated
        public long timestamps;
        public long timestamp;

        /**
         * An error result has no fix: coords is null and both times are 0.
         */
        public LocationData(String error) {
            this.error = error;
            this.coords = null;
            this.timestamp = 0;
            this.timestamps = 0;
        }

        public LocationData(Location location) {
            coords = new GpsData(location);
            // Location.getTime gives the fix time in milliseconds since the epoch.
            timestamps = location.getTime();
            timestamp = location.getTime();
        }

        public String error() {
            return this.error;
        }
    }

    public static class GpsData implements Serializable {
        private static final long serialVersionUID = 1165941014267629116L;
        public double latitude;
        public double longitude;
        public double altitude;
        public double accuracy;
        public double altitudeAccuracy;

        public GpsData(Location location) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            altitude = location.getAltitude();
            accuracy = location.getAccuracy();
            // Vertical accuracy is available only from API 26 (O), so earlier releases report 0.
            altitudeAccuracy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? location.getVerticalAccuracyMeters() : 0;
        }
    }

    public static class HoneLocationListener implements LocationListener {
        /**
         * One-shot listeners unregister themselves after their first callback, while watch
         * listeners keep receiving until stopped.
         */
        final boolean mOneShot;
        final OnResultListener<LocationData> mListener;
        final LocationManager mLocationManager;
        /**
         * Holds the time of the last reported fix, starting at 0, and is used to drop repeated
         * deliveries of the same fix.
         */
        long mTimestamp;

        public HoneLocationListener(OnResultListener<LocationData> listener, LocationManager locationManager) {
            this(listener, locationManager, true);
        }

        public HoneLocationListener(OnResultListener<LocationData> listener, LocationManager locationManager, boolean oneShot) {
            mOneShot = oneShot;
            mListener = listener;
            mLocationManager = locationManager;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (mLog.isDebugEnabled())
                mLog.debug("onLocationChanged = " + location.getLatitude() + ", " + location.getLongitude());

            // A location whose time equals the last reported one is skipped, so a fix that arrives
            // twice is delivered once.
            if (mTimestamp != location.getTime()) {
                mListener.onResult(1, new LocationData(location));
                mTimestamp = location.getTime();
            }

            // removeUpdates drops every registration of this listener, so in start the first of
            // the GPS and network single updates also cancels the other.
            if (mOneShot)
                mLocationManager.removeUpdates(this);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    public static class LocationObserver {
        private final Context mContext;
        private final LocationManager mLocationManager;
        private final HashMap<String, HoneLocationListener> mWatchIdMap = new HashMap<>();
        /**
         * Both flags start true and are overwritten by each checkProvider call. They decide which
         * providers the later steps use.
         */
        private boolean mGpsAlive = true;
        private boolean mNetAlive = true;
        private boolean mGpsStopped = false;

        public LocationObserver(Context context) {
            mContext = context;
            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        /**
         * When both GPS and network are off, the listener gets code 0 with a localized error
         * LocationData and false is returned. Otherwise it returns true without any callback.
         */
        public boolean checkProvider(OnResultListener<LocationData> listener) {
            mGpsAlive = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            mNetAlive = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (mLog.isDebugEnabled()) {
                String log = "===================================================================\n";
                log += "LOCATION TURNED OFF INFO (GPS: " + mGpsAlive + ", NET: " + mNetAlive + ")\n";
                log += "===================================================================\n";

                mLog.debug(log);
            }

            boolean result = true;
            if (!mGpsAlive && !mNetAlive) {
                listener.onResult(0, new LocationData(mContext.getString(R.string.geolocation_no_location_provider)));
                result = false;
            }
            return result;
        }

        public void start(OnResultListener<LocationData> listener) {
            if (!checkProvider(listener))
                return;

            // A cached fix answers immediately, and no new request is made.
            if (getLastKnownLocation(listener))
                return;

            // One listener is shared by both providers, so its timestamp check and self-removal
            // apply across them.
            final HoneLocationListener locationListener = new HoneLocationListener(listener, mLocationManager);

            // Callbacks arrive on the context's main looper.
            if (mGpsAlive)
                mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, mContext.getMainLooper());

            if (mNetAlive)
                mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, mContext.getMainLooper());
        }

        public boolean getLastKnownLocation(OnResultListener<LocationData> listener) {
            // GPS first, then network; the first known location is reported.
            if (mGpsAlive) {
                Location lastKnown = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (lastKnown != null) {
                    listener.onResult(1, new LocationData(lastKnown));
                    return true;
                }
            }

            if (mNetAlive) {
                Location lastKnown = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (lastKnown != null) {
                    listener.onResult(1, new LocationData(lastKnown));
                    return true;
                }
            }

            return false;
        }

        /**
         * interval is the minimum time between updates in milliseconds, and the minimum distance
         * is 0.
         */
        public void start(String watchId, int interval, OnResultListener<LocationData> listener) {
            if (!checkProvider(listener))
                return;

            // A reused watch id fails with code 0 and a null payload, and the existing watch keeps
            // running.
            if (mWatchIdMap.get(watchId) != null) {
                mLog.error("ERROR: exist watch id");
                listener.onResult(0, null);
                return;
            }

            synchronized (mWatchIdMap) {
                mWatchIdMap.put(watchId, new HoneLocationListener(listener, mLocationManager, false));
            }

            // Watches prefer the network provider and use GPS only when network is off, so a watch
            // never registers with both.
            if (mNetAlive) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval, 0, mWatchIdMap.get(watchId), Looper.getMainLooper());
            } else if (mGpsAlive) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0, mWatchIdMap.get(watchId), Looper.getMainLooper());
            }
        }

        public boolean stop(String watchId) {
            // Null or empty ids are rejected without touching the map.
            if (TextUtils.isEmpty(watchId)) {
                mLog.error("ERROR: watchId == null");
                return false;
            }

            HoneLocationListener listener;
            synchronized (mWatchIdMap) {
                listener = mWatchIdMap.remove(watchId);
            }

            // Returns false for ids that were never registered or were already stopped.
            if (listener == null)
                return false;

            mLocationManager.removeUpdates(listener);
            return true;
        }
    }
}
