/*
 * Tests how the activity passes window events to the page: locale changes, pause and resume, soft
 * keyboard show and hide, and fullscreen and orientation calls made through the bridge. Page
 * notifications are checked through scripts(view), the list of scripts sent to the WebView. Work
 * posted to the main looper runs only when idle() or an idleFor call runs it. SoftKeyboard is a
 * Robolectric shadow whose static height makes the window's visible frame shrink, which the
 * keyboard listener reacts to.
 */
package calsator.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import calsator.client.window.WebWindowBase;

import com.wellania.htccprm.AppTest;
import com.wellania.htccprm.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

public class CalsaTorActivityWindowTest extends AppTest {

    @Test
    public void aLocaleChangeReachesThePage() {
        WebView view = start();
        // Setting the JVM default locale alone sends nothing. The ACTION_LOCALE_CHANGED broadcast
        // that follows is what makes the activity notify the page.
        Locale.setDefault(Locale.FRANCE);
        activity.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        idle();
        // Language and country are passed as two separate quoted strings, fr and FR.
        assertTrue(scripts(view).contains("hone.onSystemLocaleChanged(\"fr\",\"FR\")"));
    }

    @Test
    @Config(shadows = SoftKeyboard.class)
    public void theKeyboardListenerBroadcastsShowAndHide() {
        start();
        List<String> sent = new ArrayList<>();
        IntentFilter filter = new IntentFilter("KeyboardWillShow");
        filter.addAction("KeyboardWillHide");
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getAction());
            }
        }, filter);
        // The listener must be installed after the receiver is registered, so that the first
        // layout pass is already heard.
        activity.setKeyboardListener();

        // The heights 200, 200 and 0 must produce exactly two broadcasts. The repeated 200 must
        // not send a second show, and the drop to 0 sends one hide.
        for (int height : new int[]{200, 200, 0}) {
            SoftKeyboard.height = height;
            // Dispatching a global layout on the drawer layout runs the listener, which reads the
            // frame shortened by SoftKeyboard.
            activity.findViewById(R.id.drawer_layout).getViewTreeObserver().dispatchOnGlobalLayout();
            idle();
        }
        assertEquals(Arrays.asList("KeyboardWillShow", "KeyboardWillHide"), sent);
    }

    @Test
    public void pauseAndResumeReachThePage() {
        // the portal's load in the launcher's WebView takes the splash away
        WebView view = portal();
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, view.getUrl(), null);
        client.onPageFinished(view, view.getUrl());
        // Running the main looper one second ahead lets the delayed splash removal run, after
        // which base_layout holds one child.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.base_layout)).getChildCount());

        controller.pause();
        assertTrue(scripts(view).contains("hone.onPause()"));
        // Pausing must send only onPause; onResume is expected only after resume.
        assertFalse(scripts(view).contains("hone.onResume()"));
        controller.resume();
        assertTrue(scripts(view).contains("hone.onResume()"));

        // after the window is destroyed, pause, resume and a locale change reach no page
        int count = scripts(view).size();
        ((WebWindowBase) currentWindow()).destroy();
        // pause() returns the controller, so resume is chained on it.
        controller.pause().resume();
        activity.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        idle();
        // An unchanged script count means none of the three events reached the destroyed window's
        // page.
        assertEquals(count, scripts(view).size());
    }

    @Test
    public void theStartUpTaskOfAnActivityThatIsGoneEndsQuietly() {
        // the activity was closed and collected before the task ran
        CalsaTorActivity.HspTask task = new CalsaTorActivity.HspTask(null);
        // With a null activity the background step returns false, and onPostExecute(false) must
        // return without throwing.
        assertFalse(task.doInBackground());
        task.onPostExecute(false);
    }

    @Test
    public void fullscreenAndOrientationFollowThePage() {
        WebView view = start();
        // Bridge calls run asynchronously, so the test waits on the window's FLAG_FULLSCREEN bit
        // rather than checking it at once.
        call(view, "cb1", "Window", "fullscreen", "true");
        waitFor(() -> (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        call(view, "cb2", "Window", "isFullscreen");
        // %5B and %5D are the URL-encoded brackets, so the reply carries the array [true].
        assertTrue(reply(view, "cb2").contains("'%5Btrue%5D'"));

        call(view, "cb3", "Window", "fullscreen", "false");
        waitFor(() -> (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0);
        call(view, "cb4", "Window", "orientation");
        // Once fullscreen is off, the orientation reply holds Configuration.ORIENTATION_PORTRAIT,
        // in brackets.
        assertTrue(reply(view, "cb4").contains("'%5B" + Configuration.ORIENTATION_PORTRAIT + "%5D'"));
    }

    /** Stands for the soft keyboard: it takes its height off the window's visible frame. */
    @Implements(FrameLayout.class)
    public static class SoftKeyboard extends ShadowViewGroup {
        /**
         * This is static and shared by every FrameLayout the shadow covers. The test sets it
         * before each layout pass.
         */
        static int height;

        @Override
        @Implementation
        protected void getWindowVisibleDisplayFrame(Rect rect) {
            // The frame is filled as usual first, then its bottom is moved up by height pixels.
            // For example, a height of 200 makes the visible area 200 pixels shorter.
            super.getWindowVisibleDisplayFrame(rect);
            rect.bottom -= height;
        }
    }
}
