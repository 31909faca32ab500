/*
 * Robolectric tests of MainActivity's start-up and exit paths. They cover the launcher page and
 * its WebView file-access settings, the installed bizapps and their reuse on a second start, and
 * the splash giving way to the portal. They also cover the exits on no connectivity, an su on the
 * PATH, refused permissions and two back presses. Most tests go through start(), which returns the
 * launcher WebView; tests that must see start-up stop early use launch() or build the activity
 * themselves. Library state is read through its static singletons and, in two tests, set or read
 * by reflection on private static fields.
 */
package com.wellania.htccprm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wellania.htccprm.common.CustomProgressDialog;

import calsator.client.core.CalsaTor;
import calsator.client.core.ConfigChecker;
import calsator.client.core.DialogDelegate;
import calsator.client.core.interfaces.ActionBase;
import calsator.client.core.interfaces.LoadingDialogBase;
import calsator.client.permission.PermissionActivity;
import calsator.client.permission.PermissionUtils;
import calsator.client.service.ActionflowService;
import calsator.client.util.JsonUtils;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartUpTest extends AppTest {
    private static final String PORTAL = "https://bps.portal.example/Account/MobileLogin";

    @Test
    public void startsToTheLauncher() {
        WebView view = start();

        assertTrue(view.getUrl().startsWith("file://") && view.getUrl().endsWith("/www/main_launcher/index.html"));
        // the bizapp pages reach no other file and no other origin by script
        assertFalse(view.getSettings().getAllowFileAccessFromFileURLs() || view.getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals(3, CalsaTor.get().resource().bizAppList().size());
        assertTrue(new File(CalsaTor.get().resource().resourcePath(), "common/hone.js").isFile());
        assertFalse(CalsaTor.get().auth().getAuthToken("operations").isEmpty());
        // A library progress dialog was shown during start-up, and the library's loading dialog is
        // no longer showing once start() returns.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof LoadingDialogBase.HspProgressDialog));
        assertFalse(DialogDelegate.get().loading(activity).isShowing());
    }

    @Test
    public void hideSplashHandsTheWebViewToThePortal() {
        WebView view = start();
        ViewGroup base = activity.findViewById(R.id.base_layout);
        // base_layout has two children before hideSplash; one of them is removed once the portal
        // page finishes, as checked at the end of the test.
        assertEquals(2, base.getChildCount());

        call(view, "cb1", "Splash", "hideSplash");
        waitFor(() -> PORTAL.equals(shadowOf(view).getLastLoadedUrl()));
        // While the portal loads, the app's own CustomProgressDialog is the latest dialog and is
        // showing.
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomProgressDialog && ShadowDialog.getLatestDialog().isShowing());

        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, PORTAL, null);
        client.onPageFinished(view, PORTAL);
        // One simulated second lets main-thread work scheduled after onPageFinished run; after it
        // the extra child is gone and the progress dialog is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, base.getChildCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void secondStartKeepsTheInstalledBizApps() {
        start();
        File installed = new File(CalsaTor.get().resource().resourcePath(), "common/hone.js");
        // The activity is torn down and the installed file's time is set to 0; a reinstall on the
        // second start would write the file again with a new time, so a time of 0 afterwards shows
        // the files were kept.
        controller.pause().stop().destroy();
        assertTrue(installed.setLastModified(0));

        WebView view = start();
        assertTrue(view.getUrl().endsWith("/www/main_launcher/index.html"));
        assertEquals(0, installed.lastModified());
    }

    @Test
    public void withoutConnectivityTheAlertFinishesTheActivity() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info makes the device look offline before the activity is
        // launched.
        shadowOf(cm).setActiveNetworkInfo(null);
        launch();
        waitFor(() -> dialog() != null);
        assertEquals(activity.getString(calsator.android.core.R.string.network_no_connectivity), dialogText(dialog()));

        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRootedDeviceFinishes() throws Exception {
        // an su that can be launched, on the PATH that the pom gives this JVM (every command but su)
        File su = new File(System.getenv("PATH"), "su");
        java.nio.file.Files.write(su.toPath(), "#!/bin/sh\n".getBytes());
        assertTrue(su.setExecutable(true));
        try {
            launch();
            assertTrue(activity.isFinishing());
        } finally {
            // Removing su in finally keeps later tests from finding it on the PATH.
            su.delete();
        }
    }

    @Test
    public void permissionDenialOffersExitAndSettings() {
        // Built here instead of through start(), so the permission request made during setup() can
        // be read before any result is given.
        controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Five permissions are asked for, in this order, and the results below are matched to them
        // by position.
        assertEquals(Arrays.asList(Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(asked));

        // CAMERA, the second entry, is denied; the three trailing zeros equal PERMISSION_GRANTED.
        int[] results = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, 0, 0, 0};
        activity.onRequestPermissionsResult(8000, asked, results);
        AlertDialog denied = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button opens the app's details settings and leaves the activity running;
        // the same denial answered with the positive button finishes it.
        click(denied, AlertDialog.BUTTON_NEGATIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertFalse(activity.isFinishing());

        activity.onRequestPermissionsResult(8000, asked, results);
        click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPermissionLeftUngrantedIsReportedAsDeniedUnderTheCallersCode() {
        start();
        // Asks for ACCESS_FINE_LOCATION under caller code 0; the library starts a
        // PermissionActivity, which is built here from the started intent so its callbacks can be
        // driven directly.
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};
        List<String> results = new ArrayList<>();
        PermissionUtils.checkPermissions(activity, location, 0, (code, granted) -> results.add(code + " " + granted));
        PermissionActivity asking = Robolectric.buildActivity(PermissionActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();

        // an interrupted request brings no results; then the user comes back from the settings
        // without the permission
        asking.onRequestPermissionsResult(0, location, new int[0]);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(asking).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        shadowOf(asking).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // The caller's callback runs exactly once, with its own code 0 and false.
        assertEquals(Arrays.asList("0 false"), results);
        assertTrue(asking.isFinishing());
    }

    @Test
    public void anActionFlowLeftOffStillStops() {
        // actionflow.json failed a rule: the service builds no flows
        ReflectionHelpers.setStaticField(ConfigChecker.class, "mActionFlow", false);
        ActionflowService service = new ActionflowService();
        assertFalse(service.afterInitialization());
        // An empty flow list is set before onDestroy; afterwards the private static field mIt is
        // null even though the service built no flows.
        ActionBase.setActionFlow(new ArrayList<>());
        service.onDestroy();
        assertNull(ReflectionHelpers.getStaticField(ActionBase.class, "mIt"));
    }

    @Test
    public void backTwiceOnTheLauncherExits() {
        start();
        // The first back press does not finish the activity; after idle() the content view holds a
        // second child, and the second press finishes the activity.
        activity.onBackPressed();
        idle();
        assertFalse(activity.isFinishing());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(2, content.getChildCount());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void jsDevModeShowsTheDevIndex() throws Exception {
        // Saves the bundled configuration.json with jsDevMode switched to true as the stored
        // server configuration; its lastUpdatedDate is Long.MAX_VALUE, so no served date can be
        // later than it.
        String config = calsator.client.util.CalsaTorUtils.readConfigFileString(RuntimeEnvironment.getApplication(), "configuration.json")
                .replace("\"jsDevMode\": false", "\"jsDevMode\": true");
        RuntimeEnvironment.getApplication().getSharedPreferences("calsator", Context.MODE_PRIVATE).edit()
                .putString("serverConfigData", config).putString("lastUpdatedDate", String.valueOf(Long.MAX_VALUE)).commit();

        WebView view = start();
        assertTrue(RecordingWebView.debugging);
        assertTrue(view.getUrl().endsWith("/jsdev.html"));
        assertTrue(new File(view.getUrl().substring("file://".length())).isFile());
    }
}
