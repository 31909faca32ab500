/*
 * Tests the launcher self-update. With a newer version in version.properties, the app offers the
 * update, downloads the apk and hands it to the installer through a URI. A forced update leaves no
 * cancel. With the store as the source, the store page opens only when the store's version is
 * newer.
 */
package calsator.client.actionflow.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import calsator.android.core.R;
import calsator.client.core.CalsaTor;

import com.wellania.htccprm.AppTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class UpdateLauncherActionTest extends AppTest {

    private Path version() {
        return data.resolve("launcher/version.properties");
    }

    @Test
    public void newerLauncherIsDownloadedAndHandedToTheInstaller() throws Exception {
        replace(version(), "launcherVersion=1.0.0", "launcherVersion=1.0.1");
        // Distinct bytes let the test prove that the installer receives exactly the downloaded
        // file.
        byte[] apk = "launcher 1.0.1".getBytes("UTF-8");
        Files.write(data.resolve("launcher/htccprm.apk"), apk);
        launch();
        // Waits until the launcher update dialog, not an earlier one, is on screen.
        waitFor(() -> dialog() != null && activity.getString(R.string.updatelauncher_common_update).equals(dialogText(dialog())));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(activity::isFinishing);

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Reads through the content resolver because, from API 24, the data URI comes from the
        // app's FileProvider.
        assertArrayEquals(apk, activity.getContentResolver().openInputStream(install.getData()).readAllBytes());
    }

    @Test
    public void forcedLauncherUpdateLeavesNoWayPast() throws Exception {
        replace(version(), "launcherVersion=1.0.0", "launcherVersion=1.0.1");
        replace(version(), "forcedUpdate=0", "forcedUpdate=1");
        launch();
        waitFor(() -> dialog() != null && activity.getString(R.string.updatelauncher_op_force_update).equals(dialogText(dialog())));

        assertFalse(shadowOf(dialog()).isCancelable());
        assertEquals(View.GONE, ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void storeLauncherIsOpenedInTheStoreOnlyWhenNewer() throws Exception {
        start();
        // Switches the already-built action to the store source by editing its properties map.
        ReflectionHelpers.<Map<String, Object>>getField(CalsaTor.get().actionflow().find(true, UpdateLauncherAction.class.getName()), "mProperties")
                .put("from", "store");
        // the store's version is older: this launcher is one under review
        replace(version(), "launcherVersion=1.0.0", "launcherVersion=0.9.10");
        run(UpdateLauncherAction.class);
        assertNull(dialog());
        assertEquals("true", CalsaTor.get().preference("isLauncherReviewVersion"));

        // Now the store version is newer: the dialog appears, and the positive button opens the
        // market link, finishes the activity and clears the review flag.
        replace(version(), "launcherVersion=0.9.10", "launcherVersion=1.0.10");
        run(UpdateLauncherAction.class);
        assertEquals(activity.getString(R.string.updatelauncher_common_update), dialogText(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
        assertEquals("false", CalsaTor.get().preference("isLauncherReviewVersion"));

        // a device with no store: the link opens nothing, and the app does not crash
        shadowOf(activity.getApplication()).checkActivities(true);
        run(UpdateLauncherAction.class);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
