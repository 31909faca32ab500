/*
 * Robolectric tests of single sign-on: once every permission is granted, the resumed activity
 * starts the auth app by its custom URL, and the token it returns is checked against a
 * SignInServer on port 18081, started before each test and stopped after it. authAppReturns plays
 * the auth app's return by pausing the activity, delivering a new intent with the token in a
 * from_another_app bundle, and resuming it. A good token sets AuthService.IS_LOGINED, loads the
 * portal login page and stores the token under authToken. When the service cannot be reached, the
 * auth app is asked again.
 */
package com.wellania.htccprm;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.wellania.htccprm.common.CommonUtils;
import com.wellania.htccprm.service.AuthService;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import sso.SignInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** SSO sign-in: the auth app played by the shadows, the validation by the sign-in stand-in (stubs/sso). */
public class SignInTest extends AppTest {
    /**
     * The exact data URL the activity starts to ask the auth app for a token; its retScheme is the
     * same scheme authAppReturns comes back on.
     */
    private static final String AUTH_APP = "example.mgr.app.tauth://ssoReq?retScheme=com.wellania.htccprm";

    private final SignInServer signIn = new SignInServer();

    @Before
    public void startSignIn() throws IOException {
        // Started on a fixed port before every test, so each test begins with the sign-in service
        // listening.
        signIn.start(18081);
    }

    @After
    public void stopSignIn() {
        signIn.stop();
    }

    private WebView portalWithAuthApp() {
        WebView view = portal();
        // Puts the auth app's package in the package manager before the activity is resumed.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("example.mgr.app.tauth", "example.mgr.app.tauth.Main"));
        return view;
    }

    /** The auth app hands the token back to MainActivity, which comes to the front again. */
    private void authAppReturns(String token) {
        Bundle bundle = new Bundle();
        bundle.putString("targetUrl", token);
        // The new intent is delivered between pause and resume, as when another app brings this
        // one back to the front.
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.wellania.htccprm://")).putExtra("from_another_app", bundle)).resume();
    }

    private Intent nextStarted() {
        // Waits until a start is queued, then removes it from the queue, so a later
        // getNextStartedActivity sees only starts made after it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void onceEveryPermissionIsGrantedTheAuthAppsTokenSignsIntoThePortal() {
        WebView view = portalWithAuthApp();
        // With CAMERA denied, resuming asks for permissions and starts nothing else; in particular
        // the auth app is not asked yet.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        controller.pause().resume();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Request code 8000 with an all-zero result array, and zero is PERMISSION_GRANTED, so
        // every permission in PERMISSIONS counts as granted.
        activity.onRequestPermissionsResult(8000, PERMISSIONS, new int[PERMISSIONS.length]);
        assertEquals(AUTH_APP, nextStarted().getDataString());
        // A further permission check after the grant starts nothing, so the auth app is asked only
        // once.
        activity.checkAppPermission();
        assertNull(shadowOf(activity).getNextStartedActivity());

        String token = signIn.issue("E1001");
        authAppReturns(token);
        waitFor(() -> AuthService.IS_LOGINED);
        // The progress dialog's message must become msg_progress_page before the loaded URL is
        // checked.
        waitFor(() -> activity.getString(R.string.msg_progress_page).equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_progress_msg)).getText().toString()));
        assertEquals("https://bps.portal.example/Account/MobileLogin", shadowOf(view).getLastLoadedUrl());
        assertEquals(token, CommonUtils.getPreference("authToken", ""));
    }

    @Test
    public void aRejectedOrUncheckedTokenClearsTheDataAndAsksTheAuthAppAgain() {
        portalWithAuthApp();
        // The other preference set here is empty after resume, so the whole stored data is
        // cleared, not only the token.
        CommonUtils.setPreference("authToken", "stale");
        CommonUtils.setPreference("other", "value");
        controller.pause().resume();
        assertEquals(AUTH_APP, nextStarted().getDataString());
        assertEquals("", CommonUtils.getPreference("other", ""));

        // the sign-in service cannot be reached: the auth app is asked again, each time
        signIn.stop();
        authAppReturns("any");
        assertEquals(AUTH_APP, nextStarted().getDataString());
        authAppReturns("any");
        assertEquals(AUTH_APP, nextStarted().getDataString());
        assertFalse(AuthService.IS_LOGINED);
    }
}
