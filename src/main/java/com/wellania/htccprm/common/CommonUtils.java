/*
 * Static helpers shared across the app: one alert dialog slot, string storage in a private
 * SharedPreferences file named after the package, device and app identifiers, launching another
 * app by URI, and JSON POST requests. openExternalApp first tries the target app, then a store
 * app, then a setup web page. When it has to prompt, it posts the dialog builder to the main
 * looper, where showDialog replaces whatever mAlertDialog holds. requestJSONData runs each request
 * on a new background thread and reports through OnJSONRequestListener, so its callbacks arrive
 * off the UI thread.
 */
package com.wellania.htccprm.common;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.wellania.htccprm.R;
import com.wellania.htccprm.application.MainApp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CommonUtils {

    private static final String TAG = CommonUtils.class.getName();

    public static final String URL_HOST = "https://htg.corp.example";
    public static final String URL_SAP_SSOLOGIN = "https://bps.partner.example/Account/MobileLogin";
    /**
     * Built from URL_HOST, so changing the host also moves this endpoint.
     */
    public static final String URL_VALID_TOKEN = URL_HOST + "/mneo/mgr/auth/validate";

    public static final String KEY_AUTH_TOKEN = "authToken";

    public static final String URL_STORE_SETUP = "http://appstore.corp.example/admin/setup/guide.mvc";
    /**
     * Format template with one %s placeholder for the retScheme query value.
     */
    public static final String SCHEME_AUTH_APP = "hanwha.mgr.app.tauth://ssoReq?retScheme=%s";
    /**
     * Used both as a package name for isPackageExisted and for getLaunchIntentForPackage, so it
     * must match the store app's package id exactly.
     */
    public static final String SCHEME_STORE_APP = "hanwha.mgr.app.appstore";

    public static final String BUNDLE_APPLICATION_INFO = "applicationInfo";
    public static final String BUNDLE_FROM_ANOTHER_APP = "from_another_app";
    public static final String BUNDLE_SAVE_DATA = "saveData";
    public static final String BUNDLE_TARGET_URL = "targetUrl";
    /**
     * Formatted with a group id, e.g. groupId "G1" gives "/tab/appTab/OP/G1/Android/All/N".
     */
    public static final String BUNDLE_STORE_TARGET = "/tab/appTab/OP/%s/Android/All/N";

    public static final int REQUEST_PERMISSION = 8000;

    public static final int REQUEST_GET_CONTENTS = 7000;
    public static final int REQUEST_GET_CONTENTS_LOLLIPOP = 7001;

    /**
     * Holds at most one dialog shown through showDialog; each call dismisses and replaces it.
     */
    private static AlertDialog mAlertDialog;

    /**
     * Creates and shows a dialog, so it must be called on the UI thread. Dismissing first keeps
     * dialogs shown through here from stacking.
     */
    public static void showDialog(AlertDialog.Builder builder) {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }

        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * All three preference methods open the same package-named file, so values written here are
     * read by getPreference and wiped by clearPreference. commit writes synchronously before
     * returning, and MainApp's instance must already exist.
     */
    public static void setPreference(String key, String value) {
        SharedPreferences pref = MainApp.getInstance().getApplicationContext()
                .getSharedPreferences(MainApp.getInstance().getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putString(key, value);
        prefEditor.commit();
    }

    public static String getPreference(String key, String defValue) {
        SharedPreferences pref = MainApp.getInstance().getApplicationContext()
                .getSharedPreferences(MainApp.getInstance().getApplicationContext().getPackageName(), Context.MODE_PRIVATE);

        // Returns defValue when the key has never been set or after clearPreference.
        return pref.getString(key, defValue);
    }

    public static void clearPreference() {
        SharedPreferences pref = MainApp.getInstance().getApplicationContext()
                .getSharedPreferences(MainApp.getInstance().getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();

        // Removes every key in the shared file, not only values set by one caller.
        prefEditor.clear();
        prefEditor.commit();
    }

    public static String getIMEI() {
        // Without READ_PHONE_STATE the ANDROID_ID is returned instead, so callers may receive
        // either kind of identifier from this method.
        if (ContextCompat.checkSelfPermission(MainApp.getInstance().getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
            return getAndroidId();
        }

        TelephonyManager tm = (TelephonyManager) MainApp.getInstance().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    public static String getAndroidId() {
        return Settings.Secure.getString(MainApp.getInstance().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * A NameNotFoundException from the package lookup propagates to the caller through the
     * declared Exception.
     */
    public static String getAppVersion() throws Exception {
        return MainApp.getInstance().getApplicationContext().getPackageManager().getPackageInfo(MainApp.getInstance().getApplicationContext().getPackageName(), 0).versionName;
    }

    /**
     * Returns false on NameNotFoundException. openExternalApp passes a URI scheme here, so this
     * matches only when an installed package name equals the scheme string.
     */
    public static boolean isPackageExisted(String targetPackage) {
        boolean isInstalled = false;
        PackageManager pm = MainApp.getInstance().getApplicationContext().getPackageManager();
        PackageInfo packageInfo;

        try {
            packageInfo = pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
            isInstalled = packageInfo != null;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "!!!!! [isPackageExisted] not exist package(" + targetPackage + ") in meta.");
        }

        return isInstalled;
    }

    /**
     * Returns true only when the target activity was started. Both fallbacks return false, even
     * after launching the store or the web page. showCheckDialog picks a cancelable yes/no prompt
     * or a non-cancelable confirm-only alert; newTask adds FLAG_ACTIVITY_NEW_TASK, which Android
     * needs when context is not an Activity.
     */
    public static boolean openExternalApp(final Context context, Uri uri, final String appName, final String groupId, Boolean showCheckDialog, Boolean newTask) {
        Log.d(TAG, String.format("!!!!! openExternalApp (URI: %s)", uri));

        Intent it = new Intent(Intent.ACTION_VIEW);
        it.addCategory(Intent.CATEGORY_DEFAULT);
        // Both categories take part in the queryIntentActivities match below, so only activities
        // that declare them are found.
        it.addCategory(Intent.CATEGORY_BROWSABLE);

        if (newTask)
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        it.setData(uri);

        // 1.설치 여부 확인
        if (isPackageExisted(uri.getScheme())) {
            Log.d(TAG, String.format("!!!!! [META_DATA_CHECK] %s앱이 존재하여 호출합니다.", appName));
            context.startActivity(it);
            return true;
        }

        // 2.쿼리체크
        List<ResolveInfo> packageList = context.getPackageManager().queryIntentActivities(it, 0);

        // Any activity that resolves the intent counts here, even when no package is named after
        // the scheme.
        if (packageList.size() > 0) {
            Log.d(TAG, String.format("!!!!! [QUERY_CHECK] %s앱이 존재하여 호출합니다.", appName));
            context.startActivity(it);
            return true;
        }

        // Fallback when nothing handles the URI: if the store app is installed, ask the user to
        // open it on the page for groupId.
        if (isPackageExisted(SCHEME_STORE_APP)) {
            Log.d(TAG, String.format("!!!!! %s앱이 존재하지 않아 앱스토어로 연결합니다.", appName));

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(String.format(context.getString(R.string.msg_title_install), appName));

            if (showCheckDialog) {
                builder.setMessage(String.format(context.getString(R.string.msg_dialog_check_install), appName))
                        .setCancelable(true)
                        .setPositiveButton(context.getString(R.string.text_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The store is opened by its launch intent, with a nested bundle
                                // under BUNDLE_FROM_ANOTHER_APP carrying the groupId target path,
                                // empty save data and an empty application-info bundle.
                                Intent intent = context.getPackageManager().getLaunchIntentForPackage(SCHEME_STORE_APP);
                                Bundle bundle = new Bundle();
                                bundle.putBundle(BUNDLE_APPLICATION_INFO, new Bundle());
                                bundle.putString(BUNDLE_TARGET_URL, String.format(BUNDLE_STORE_TARGET, groupId));
                                bundle.putString(BUNDLE_SAVE_DATA, "");
                                intent.putExtra(BUNDLE_FROM_ANOTHER_APP, bundle);

                                context.startActivity(intent);
                            }
                        })
                        .setNegativeButton(context.getString(R.string.text_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
            } else {
                // Not cancelable, so the only way out is the confirm button, which opens the
                // store.
                builder.setMessage(String.format(context.getString(R.string.msg_alert_install), appName))
                        .setCancelable(false)
                        .setPositiveButton(context.getString(R.string.text_confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = context.getPackageManager().getLaunchIntentForPackage(SCHEME_STORE_APP);
                                Bundle bundle = new Bundle();
                                bundle.putBundle(BUNDLE_APPLICATION_INFO, new Bundle());
                                bundle.putString(BUNDLE_TARGET_URL, String.format(BUNDLE_STORE_TARGET, groupId));
                                bundle.putString(BUNDLE_SAVE_DATA, "");
                                intent.putExtra(BUNDLE_FROM_ANOTHER_APP, bundle);

                                context.startActivity(intent);
                            }
                        });
            }

            // callers on other threads (the Device plugin's task, the token check): show on the UI thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    CommonUtils.showDialog(builder);
                }
            });
        } else {
            // Neither the target nor the store app exists, so the setup page opens in a browser
            // without any dialog.
            Log.d(TAG, String.format("!!!!! %s앱도 없고, 앱스토어앱도 존재하지 않아 웹페이지를 호출합니다.", appName));

            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_STORE_SETUP)));
        }

        return false;
    }

    /**
     * Same request with no extra headers.
     */
    public static void requestJSONData(final String url, final String payload, final CommonUtils.OnJSONRequestListener listener) {
        CommonUtils.requestJSONData(url, payload, null, listener);
    }

    /**
     * Each call starts its own thread. onSuccess and onFail run on that worker thread, so
     * listeners must post any UI work themselves.
     */
    public static void requestJSONData(final String url, final String payload, final Map<String, String> header, final CommonUtils.OnJSONRequestListener listener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    Log.d(TAG, "!!!!! [requestJSONData] url: " + url + " !!!!!");
                    Log.d(TAG, "!!!!! [requestJSONData] payload: " + payload + " !!!!!");

                    URL targetUrl = new URL(url);
                    conn = (HttpURLConnection) targetUrl.openConnection();
                    // 15 s each for connecting and for waiting on data.
                    conn.setReadTimeout(15000);
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");

                    // Caller headers are set after the defaults, so a caller key such as "Accept"
                    // replaces the default value.
                    if (header != null && header.keySet().size() > 0) {
                        for (String key : header.keySet()) {
                            conn.setRequestProperty(key, header.get(key));
                        }
                    }

                    conn.setDoOutput(true);
                    conn.setDoInput(true);

                    /* Request */
                    OutputStream os = conn.getOutputStream();
                    // getBytes uses the platform default charset, which is UTF-8 on Android.
                    os.write(payload.getBytes());
                    os.flush();

                    /* Response */
                    int responseCode = conn.getResponseCode();
                    StringBuilder sb = new StringBuilder();

                    // Only a 200 body is read. Any other status leaves sb empty and ends in onFail
                    // through the empty-body check below.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        String line;
                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                        // readLine strips line breaks, so a multi-line JSON body is joined into
                        // one string, which still parses.
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                    }

                    conn.disconnect();
                    os.close();

                    Log.d(TAG, "!!!!! [requestJSONData] result:  " + sb.toString() + " !!!!!");

                    // An empty body becomes an exception so the catch block reports it through
                    // onFail with a localized message.
                    if (sb.toString().isEmpty()) {
                        throw new Exception(MainApp.getInstance().getApplicationContext().getString(R.string.msg_alert_error_network_response));
                    }

                    // The JSONObject constructor throws for a body that is not a JSON object, e.g.
                    // an array, and that message goes to onFail. An exception thrown inside
                    // onSuccess is also caught and reported through onFail.
                    listener.onSuccess(new JSONObject(sb.toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onFail(e.getMessage());
                } finally {
                    // also after a failed write or read, which skips the disconnect above
                    if (conn != null) conn.disconnect();
                }
            }
        });

        thread.start();
    }

    /**
     * Callback pair for requestJSONData; exactly one of the two is called per request, on the
     * worker thread.
     */
    public interface OnJSONRequestListener {
        public void onSuccess(JSONObject object);
        public void onFail(String msg);
    }
}
