/*
 * Checks the reply of each Window action: loading screen, history, back, window switches, alert
 * and confirm, and exitApp, plus the E22001 reply for each action given missing or empty
 * parameters.
 */
package calsator.client.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.webkit.WebView;

import calsator.android.core.R;

import org.junit.Test;

/**
 * The replies of the Window actions; the windows themselves, the popups' answers, full screen and
 * orientation are WindowService's and CalsaTorActivity's tests.
 */
public class WindowPluginTest extends PluginTest {

    @Test
    public void actionsReply() {
        WebView view = start();
        call(view, "c1", "Window", "showLoadingScreen", "Wait");
        call(view, "c2", "Window", "hideLoadingScreen");
        call(view, "c3", "Window", "clearHistory");
        call(view, "c4", "Window", "canGoBack");
        call(view, "c5", "Window", "goBack");
        assertArrayEquals(ok("[]"), answer(view, "c1"));
        assertArrayEquals(ok("[]"), answer(view, "c2"));
        assertArrayEquals(ok("[]"), answer(view, "c3"));
        // At the launcher there is nothing to go back to.
        assertArrayEquals(ok("[false]"), answer(view, "c4"));
        assertArrayEquals(ok("[]"), answer(view, "c5"));

        // Window id, bizapp name and a third parameter; opening the bizapp window puts it over the
        // launcher.
        call(view, "c6", "Window", "goToBizappWindow", "defaultWebWindow", "common", "1");
        assertArrayEquals(ok("[]"), answer(view, "c6"));
        call(view, "c7", "Window", "canGoBack");
        // With a window over the launcher, canGoBack now answers true.
        assertArrayEquals(ok("[true]"), answer(view, "c7"));
        call(view, "c8", "Window", "goToNativeWindow", "defaultWindow", "x");
        assertArrayEquals(ok("[]"), answer(view, "c8"));

        call(view, "c9", "Window", "alert", "Title", "Hello");
        // alert answers at once, before its dialog is dismissed; the click then closes it so the
        // confirm's dialog is the latest.
        assertArrayEquals(ok("[]"), answer(view, "c9"));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        call(view, "c10", "Window", "confirm", "Sure?");
        waitFor(() -> dialog() != null);
        // Pressing the positive button answers confirm with [true].
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(ok("[true]"), answer(view, "c10"));

        call(view, "c11", "Window", "exitApp");
        assertArrayEquals(ok("[]"), answer(view, "c11"));
        // exitApp answers and then finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void badParametersAnswerE22001() {
        WebView view = start();
        // Each row is an action name followed by parameters that are missing, empty or wrong for
        // it.
        String[][] calls = {{"goToBizappWindow", "defaultWebWindow"}, {"goToNativeWindow", "defaultWindow", ""},
                {"showNativePopup", "", "x"}, {"showNativeWebPopup", "defaultWebPopupWindow", "x"}, {"alert", "Hello"}, {"confirm"}};
        for (int i = 0; i < calls.length; i++) {
            // The parameters are every element after the action name; {"confirm"} gives none.
            Object[] params = java.util.Arrays.copyOfRange(calls[i], 1, calls[i].length);
            call(view, "c" + i, "Window", calls[i][0], params);
            // The action name is the assertion message, so a failure names the action.
            assertArrayEquals(calls[i][0], error("E22001", R.string.plugin_invalid_parameter), answer(view, "c" + i));
        }
    }
}
