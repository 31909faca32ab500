/*
 * Robolectric tests that call the callbacks of the clients set on the app's WebView directly, then
 * check what the activity starts or shows. The file chooser test registers a fake camera app and a
 * fake gallery app in the shadow package manager. It answers each picker through receiveResult and
 * collects the Uri arrays handed back to the page's callback, reading the capture target from the
 * static WebViewManager.mCapturedImageURI. The other tests feed custom-scheme links to
 * shouldOverrideUrlLoading, send an open_app call from the page and check its reply and dialog,
 * and report HTTP errors between onPageStarted and onPageFinished. Each test gets its WebView from
 * portal() or start() of the shared base class and reads the current dialog through dialog().
 */
package com.wellania.htccprm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.wellania.htccprm.common.CommonUtils;
import com.wellania.htccprm.manager.WebViewManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's own jobs on the portal WebView and the page: file chooser, external apps, failed load. */
public class PortalTest extends AppTest {
    /**
     * Main page address for the WebViewClient callbacks; the load test shows an HTTP error only
     * turns into the network alert when it is for this exact URL.
     */
    private static final String PORTAL = "https://bps.portal.example/Account/MobileLogin";

    /**
     * Builds a resolvable activity entry for pkg, with component pkg + ".Main" and the same
     * package in applicationInfo; for example app("camera.app") gives camera.app/camera.app.Main,
     * the component the camera assertion expects.
     */
    private static ResolveInfo app(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.packageName = info.activityInfo.applicationInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        return info;
    }


    /**
     * Shadow of the activity's package manager, where each test registers which apps exist or
     * resolve an intent before the app looks them up.
     */
    private ShadowPackageManager packages() {
        return shadowOf(activity.getPackageManager());
    }

    /** The WebView provider's reading of a picker's result, which Robolectric does not have. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ProviderParse {
        /**
         * Returns a one-element array with the result's data only for RESULT_OK with a non-null
         * intent that has data; every other case, RESULT_CANCELED included, gives null.
         */
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent intent) {
            return resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null ? new Uri[]{intent.getData()} : null;
        }
    }

    /**
     * Runs with ProviderParse installed, so any call the app makes to
     * FileChooserParams.parseResult follows the rule above.
     */
    @Test
    @Config(shadows = ProviderParse.class)
    public void fileChooserOffersCameraAndGalleryAndAnswersThePage() throws Exception {
        WebView view = portal();
        // Each fake app is registered for one exact intent: the camera for the image capture
        // action, the gallery for ACTION_PICK on external images.
        packages().addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), app("camera.app"));
        packages().addResolveInfoForIntent(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), app("gallery.app"));
        WebChromeClient client = shadowOf(view).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();

        // as on a device, the public Pictures folder lies under external storage
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // The params are null, and answers records each Uri[] the app passes back, in order, so
        // answers.get(0), get(1) and get(2) belong to the three picks in this test.
        client.onShowFileChooser(view, answers::add, null);
        // The capture target is read after the call from a static field, so it is the Uri chosen
        // by this latest onShowFileChooser.
        Uri capture = WebViewManager.mCapturedImageURI;
        assertTrue(capture.toString().startsWith("content://com.wellania.qatcmobile.fileprovider/pictures/IMG_"));
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "HTCCPRM").isDirectory());
        ListView rows = ((AlertDialog) dialog()).getListView();
        // Row 1 of the chooser list is the gallery app, so clickOnItem(0) below picks the camera
        // and clickOnItem(1) picks the gallery.
        assertEquals("gallery.app", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.title)).getText().toString());
        // Picking the camera starts it for result with request code 7001, aimed at the camera
        // app's component and told through EXTRA_OUTPUT to write into the capture Uri.
        shadowOf((AlertDialog) dialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7001, camera.requestCode);
        assertEquals(new ComponentName("camera.app", "camera.app.Main"), camera.intent.getComponent());
        assertEquals(capture, camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // A RESULT_OK with no data intent is still answered, with the capture Uri set before the
        // camera was started.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{capture}, answers.get(0));

        Uri picked = Uri.parse("content://media/external/images/media/7");
        client.onShowFileChooser(view, answers::add, null);
        shadowOf((AlertDialog) dialog()).clickOnItem(1);
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The gallery returns the chosen Uri as the data of its result intent, and the page
        // receives it as a one-element array.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(1));
        client.onShowFileChooser(view, answers::add, null);
        shadowOf((AlertDialog) dialog()).clickOnItem(1);
        // A cancelled gallery pick is still answered, with an empty array rather than null, so the
        // page's callback runs once for every chooser opened.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, answers.get(2).length);
        // a result repeated after the answer finds no callback pending and is dropped
        activity.onActivityResult(7001, Activity.RESULT_OK, null);
        assertEquals(3, answers.size());

        // the older single-file form
        List<Uri> single = new ArrayList<>();
        // getMethod finds only public methods, so the client must expose openFileChooser with
        // exactly this (ValueCallback, String, String) signature; setAccessible(true) lets the
        // invoke work even when the client's own class is not public.
        Method open = client.getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class);
        open.setAccessible(true);
        // Runs the single-file picker twice with the same picked data, once answered OK and once
        // cancelled; single gets one entry per run.
        for (int result : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            open.invoke(client, (ValueCallback<Uri>) single::add, "image/*", "camera");
            ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
            // The older form starts a chooser for result with request code 7000, and the chooser
            // carries an ACTION_GET_CONTENT intent as EXTRA_INTENT.
            assertEquals(7000, chooser.requestCode);
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
            shadowOf(activity).receiveResult(chooser.intent, result, new Intent().setData(picked));
        }
        // An OK result passes the data Uri through, while a cancelled one passes null even though
        // its result intent carried picked.
        assertEquals(picked, single.get(0));
        assertNull(single.get(1));
    }

    @Test
    public void portalLinkOpensTheInstalledAppOrTheSetupPage() {
        WebView view = portal();
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Only a mail component is registered; nothing is registered for memo, which is what leads
        // the second link to the setup page.
        packages().addActivityIfNotPresent(new ComponentName("mail", "mail.Main"));

        assertTrue(client.shouldOverrideUrlLoading(view, request("htcapp://main?scheme=mail%3A%2F%2Finbox&name=Mail&appid=G1")));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("mail://inbox", opened.getDataString());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        assertTrue(client.shouldOverrideUrlLoading(view, request("htcapp://main?scheme=memo%3A%2F%2F&name=Memo&appid=G2")));
        assertEquals(CommonUtils.URL_STORE_SETUP, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * The page sends open_app with callback id cb9 through call(...); the reply is checked first,
     * and the dialog is awaited with waitFor because it can appear after the call returns.
     */
    @Test
    public void pageOpenAppOffersTheStoreOnTheUiThreadAndReplies() {
        WebView view = start();
        // The store is a component in the package named by CommonUtils.SCHEME_STORE_APP, made
        // launchable by a MAIN/LAUNCHER filter; confirming the dialog opens exactly this
        // component.
        ComponentName store = new ComponentName(CommonUtils.SCHEME_STORE_APP, CommonUtils.SCHEME_STORE_APP + ".Main");
        packages().addActivityIfNotPresent(store);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages().addIntentFilterForActivity(store, launcher);

        call(view, "cb9", "AppDevice", "open_app", "memo://", "Memo", "G2");
        // The page already has its S00000 reply before the user has answered the install dialog.
        assertTrue(reply(view, "cb9").contains("callFromNative('S00000'"));
        waitFor(() -> dialog() != null);
        // The dialog text is msg_dialog_check_install with the app name from the call substituted,
        // here "Memo".
        assertEquals(String.format(activity.getString(R.string.msg_dialog_check_install), "Memo"), dialogText(dialog()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(store, opened.getComponent());
        // The store receives a target path in the from_another_app bundle, built from the appid of
        // the call: G2 gives /tab/appTab/OP/G2/Android/All/N.
        assertEquals("/tab/appTab/OP/G2/Android/All/N", opened.getBundleExtra("from_another_app").getString("targetUrl"));
    }

    @Test
    public void failedPortalLoadShowsTheNetworkErrorAndExits() {
        WebView view = portal();
        WebViewClient client = shadowOf(view).getWebViewClient();
        // A single 404 response object is used for both rounds.
        WebResourceResponse notFound = new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null);

        // First round: the error belongs to a sub-resource (the favicon), so after the page
        // finishes and the looper idles no alert is current.
        client.onPageStarted(view, PORTAL, null);
        client.onReceivedHttpError(view, request("https://bps.portal.example/favicon.ico"), notFound);
        client.onPageFinished(view, PORTAL);
        idle();
        // instanceof is also false when dialog() is null, so this holds whether there is no dialog
        // or a dialog that is not an alert.
        assertFalse(dialog() instanceof AlertDialog);

        // Second round: the error belongs to the main URL itself, and after onPageFinished and
        // idle() the network error alert is current.
        client.onPageStarted(view, PORTAL, null);
        client.onReceivedHttpError(view, request(PORTAL), notFound);
        client.onPageFinished(view, PORTAL);
        idle();
        assertEquals(activity.getString(R.string.msg_alert_error_network), dialogText(dialog()));
        // The alert's positive button finishes the activity.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
