package calsator.client.actionflow.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import calsator.android.core.R;
import calsator.client.core.CalsaTor;
import calsator.client.core.interfaces.ActionBase;

import com.wellania.htccprm.AppTest;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class CheckUpdateActionTest extends AppTest {

    /** Sends the app to the background and back; waits for the resume flow's end or its dialog. */
    private void backAndForth() {
        AtomicBoolean ended = new AtomicBoolean();
        controller.pause().stop();
        ActionBase.setOnActionFlowEnd(() -> ended.set(true));
        controller.restart().resume();
        waitFor(() -> ended.get() || dialog() != null);
    }

    @Test
    public void newerLauncherOnResumeOffersTheUpdate() throws Exception {
        start();
        replace(data.resolve("launcher/version.properties"), "launcherVersion=1.0.0", "launcherVersion=1.0.1");
        backAndForth();

        assertEquals(activity.getString(R.string.checkupdate_common_update), dialogText(dialog()));
        assertEquals(View.VISIBLE, ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forcedUpdateOnResumeHasNoCancel() throws Exception {
        start();
        replace(data.resolve("server.properties"), "forcedUpdate=0", "forcedUpdate=1");
        replace(data.resolve("launcher/version.properties"), "launcherVersion=1.0.0", "launcherVersion=1.0.1");
        backAndForth();

        assertEquals(activity.getString(R.string.checkupdate_force_update), dialogText(dialog()));
        assertFalse(shadowOf(dialog()).isCancelable());
        assertEquals(View.GONE, ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void noOfferForAnOlderLauncherAppOrAnOptionalUpdateBelowTheCheckLevel() throws Exception {
        AtomicBoolean started = new AtomicBoolean();
        ActionBase.setOnActionFlowEnd(() -> started.set(true));
        start();
        waitFor(started::get);
        // launcher app versions compare as numbers: the server's 3 is older than 10
        CalsaTor.get().setPreference("launcherAppVersion", "10");
        backAndForth();
        assertNull(dialog());

        ReflectionHelpers.setField(CalsaTor.get().actionflow().find(false, CheckUpdateAction.class.getName()), "mCheckLevel", "force");
        replace(data.resolve("launcher/version.properties"), "launcherVersion=1.0.0", "launcherVersion=1.0.1");
        backAndForth();
        assertNull(dialog());
    }
}
