/*
 * Robolectric tests of the update check that runs when the activity returns to the foreground.
 * Each test starts the app through AppTest, edits the served properties files to announce a newer
 * launcher or a forced update, then cycles the activity with backAndForth and checks the dialog
 * shown and whether the action flow ended.
 */
package calsator.client.actionflow.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v7.app.AlertDialog;
import android.view.View;

import calsator.android.core.R;
import calsator.client.core.CalsaTor;
import calsator.client.core.interfaces.ActionBase;

import com.wellania.htccprm.AppTest;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class CheckUpdateActionTest extends AppTest {

    /**
     * Sends the app to the background and back; waits for the resume flow's end or its dialog, and
     * for the action thread to finish its work. Tells whether the flow has ended.
     */
    private AtomicBoolean backAndForth() {
        AtomicBoolean ended = new AtomicBoolean();
        controller.pause().stop();
        // Registered before the restart, so the end of the resume flow is caught.
        ActionBase.setOnActionFlowEnd(() -> ended.set(true));
        controller.restart().resume();
        // Either outcome ends the wait: in these tests a dialog means the flow is held waiting for
        // an answer.
        waitFor(() -> ended.get() || dialog() != null);
        CountDownLatch done = new CountDownLatch(1);
        // Posting to the action HandlerThread's queue and waiting for that post to run means any
        // work queued there earlier has finished, so the asserts that follow see a settled state.
        new Handler(ReflectionHelpers.<HandlerThread>getStaticField(ActionBase.class, "mHandlerThread").getLooper()).post(done::countDown);
        waitFor(() -> done.getCount() == 0);
        return ended;
    }

    @Test
    public void newerLauncherOnResumeOffersTheUpdate() throws Exception {
        start();
        // Raises the served launcher version from 1.0.0 to 1.0.1 so that it counts as newer.
        replace(data.resolve("launcher/version.properties"), "launcherVersion=1.0.0", "launcherVersion=1.0.1");
        AtomicBoolean ended = backAndForth();

        assertEquals(activity.getString(R.string.checkupdate_common_update), dialogText(dialog()));
        assertEquals(View.VISIBLE, ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // the flow waits for the answer: cancel goes on with it, update finishes the activity
        assertFalse(ended.get());
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        waitFor(ended::get);
        assertFalse(activity.isFinishing());

        // A second cycle shows the dialog again; choosing update finishes the activity and leaves
        // the flow unended.
        ended = backAndForth();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertFalse(ended.get());
    }

    @Test
    public void forcedUpdateOnResumeHasNoCancel() throws Exception {
        start();
        // forcedUpdate=1 turns the same newer version into a dialog that cannot be cancelled or
        // dismissed.
        replace(data.resolve("server.properties"), "forcedUpdate=0", "forcedUpdate=1");
        replace(data.resolve("launcher/version.properties"), "launcherVersion=1.0.0", "launcherVersion=1.0.1");
        AtomicBoolean ended = backAndForth();

        // the flow stops at a forced update
        assertFalse(ended.get());
        assertEquals(activity.getString(R.string.checkupdate_force_update), dialogText(dialog()));
        assertFalse(shadowOf(dialog()).isCancelable());
        assertEquals(View.GONE, ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void noOfferForAnOlderLauncherAppOrAnOptionalUpdateBelowTheCheckLevel() throws Exception {
        AtomicBoolean started = new AtomicBoolean();
        // Waits for the start-up flow to end before changing state, so the changes affect only the
        // later resume flows.
        ActionBase.setOnActionFlowEnd(() -> started.set(true));
        start();
        waitFor(started::get);
        // launcher app versions compare as numbers: the server's 3 is older than 10
        CalsaTor.get().setPreference("launcherAppVersion", "10");
        backAndForth();
        assertNull(dialog());

        // With the check level raised to "force", an optional update (forcedUpdate still 0) no
        // longer shows a dialog on resume.
        ReflectionHelpers.setField(CalsaTor.get().actionflow().find(false, CheckUpdateAction.class.getName()), "mCheckLevel", "force");
        replace(data.resolve("launcher/version.properties"), "launcherVersion=1.0.0", "launcherVersion=1.0.1");
        backAndForth();
        assertNull(dialog());
    }
}
