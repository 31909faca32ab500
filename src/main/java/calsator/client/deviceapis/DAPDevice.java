/*
 * Builds snapshots of device, app, network and locale details for callers that serialize them.
 * DeviceInfo and AppInfo read their values once, in their constructors, from build constants and
 * the shared CalsaTor singleton. The JSON helpers build a fresh object on each call. AppInfo nests
 * one App plus a BizApp copy for each stored biz app record, so the whole tree is Serializable.
 */
package calsator.client.deviceapis;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import calsator.client.Constants;
import calsator.client.core.CalsaTor;
import calsator.client.util.LocaleUtils;
import calsator.client.util.PackageUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DAPDevice {

    private static final Logger mLog = LoggerFactory.getLogger(DAPDevice.class);

    public static DeviceInfo getDeviceInfo(Context context) {
        return new DeviceInfo(context);
    }

    public static AppInfo getAppInfo(Context context) {
        return new AppInfo(context);
    }

    public static JSONObject getNetworkInfo() throws JSONException {
        JSONObject result = new JSONObject();
        // Only the network status reported by CalsaTor is exposed, under the single key "type".
        result.put("type", CalsaTor.get().network().getStatus());
        return result;
    }

    public static JSONObject getLocale(Context context) throws JSONException {
        return LocaleUtils.getCurrentLocale(context);
    }

    public static class DeviceInfo implements Serializable {
        private static final long serialVersionUID = -6578807636963012949L;
        public final String apiVer;
        public final String uuid;
        public final String modelName;
        public final String platformName;
        public final String platformVersion;
        public final String targetDeviceType;
        public final String webviewVersion;

        public DeviceInfo(Context context) {
            this.apiVer = "3.2.5_HSP_HTMC.3";
            // This is an empty string when no device id preference has been stored yet.
            this.uuid = CalsaTor.get().preference(Constants.KEY_DEVICE_ID, "");
            this.modelName = Build.MODEL;
            this.platformName = "Android";
            this.platformVersion = Build.VERSION.RELEASE;
            this.targetDeviceType = CalsaTor.get().variable(CalsaTor.ENV_DEVICE_TYPE);
            // WebView.getCurrentWebViewPackage exists only from API 26 (O), so older releases
            // report the literal "Unknown".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.webviewVersion = WebView.getCurrentWebViewPackage().versionName;
            } else {
                this.webviewVersion = "Unknown";
            }
        }
    }

    public static class AppInfo implements Serializable {
        private static final long serialVersionUID = -5584279005034325804L;
        public final App app;
        /**
         * The constructor does not assign this field, so it stays "0" unless a caller overwrites
         * it after construction.
         */
        public String launcherAppVersion = "0";
        public final List<BizApp> bizapps;

        public AppInfo(Context context) {
            app = new App(context);
            bizapps = new ArrayList<>();
            // Each database BizApp is copied field by field into the serializable BizApp below. An
            // empty list yields an empty bizapps.
            List<calsator.client.core.db.BizApp> allList = CalsaTor.get().resource().bizAppList();
            for (calsator.client.core.db.BizApp b : allList)
                bizapps.add(new BizApp(b));
        }
    }

    public static class App implements Serializable {
        private static final long serialVersionUID = 6133181515714903055L;
        public final String appId;
        public final String version;

        public App(Context context) {
            appId = CalsaTor.get().variable(CalsaTor.ENV_LAUNCHER_APP_ID);
            version = PackageUtils.getVersionName(context);
        }
    }

    public static class BizApp implements Serializable {
        private static final long serialVersionUID = -3480649647096592975L;
        public final String bizappId;
        public final String title;
        public final String version;

        /**
         * Only the id, title and version are copied from the database record.
         */
        public BizApp(calsator.client.core.db.BizApp b) {
            this.bizappId = b.bizappId;
            this.title = b.title;
            this.version = b.version;
        }
    }
}
