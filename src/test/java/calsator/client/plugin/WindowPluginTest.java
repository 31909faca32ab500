package calsator.client.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.webkit.WebView;

import calsator.android.core.R;
import calsator.client.core.DialogDelegate;

import org.junit.Test;

/** The replies of the Window actions; the windows themselves are WindowService's tests. */
public class WindowPluginTest extends PluginTest {

    @Test
    public void stateActionsReply() {
        WebView view = start();
        call(view, "c1", "Window", "isFullscreen");
        assertArrayEquals(ok("[false]"), answer(view, "c1"));
        call(view, "c2", "Window", "fullscreen", "true");
        assertArrayEquals(ok("[]"), answer(view, "c2"));
        call(view, "c3", "Window", "isFullscreen");
        call(view, "c4", "Window", "orientation");
        assertArrayEquals(ok("[true]"), answer(view, "c3"));
        assertArrayEquals(ok("[1]"), answer(view, "c4"));

        call(view, "c5", "Window", "showLoadingScreen", "Wait");
        assertArrayEquals(ok("[]"), answer(view, "c5"));
        waitFor(() -> DialogDelegate.get().loading(activity).isShowing());
        call(view, "c6", "Window", "hideLoadingScreen");
        assertArrayEquals(ok("[]"), answer(view, "c6"));
        waitFor(() -> !DialogDelegate.get().loading(activity).isShowing());

        call(view, "c7", "Window", "clearHistory");
        call(view, "c8", "Window", "canGoBack");
        call(view, "c9", "Window", "goBack");
        assertArrayEquals(ok("[]"), answer(view, "c7"));
        assertArrayEquals(ok("[false]"), answer(view, "c8"));
        assertArrayEquals(ok("[]"), answer(view, "c9"));

        call(view, "c10", "Window", "exitApp");
        assertArrayEquals(ok("[]"), answer(view, "c10"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void windowActionsReply() {
        WebView view = start();
        call(view, "c1", "Window", "goToBizappWindow", "defaultWebWindow", "common", "1");
        assertArrayEquals(ok("[]"), answer(view, "c1"));
        call(view, "c2", "Window", "canGoBack");
        assertArrayEquals(ok("[true]"), answer(view, "c2"));
        call(view, "c3", "Window", "goToBizappWindow", "defaultWebWindow");
        assertArrayEquals(error("E22001", R.string.plugin_invalid_parameter), answer(view, "c3"));

        call(view, "c4", "Window", "goToNativeWindow", "defaultWindow", "x");
        call(view, "c5", "Window", "goToNativeWindow", "defaultWindow", "");
        assertArrayEquals(ok("[]"), answer(view, "c4"));
        assertArrayEquals(error("E22001", R.string.plugin_invalid_parameter), answer(view, "c5"));

        call(view, "c6", "Window", "showNativePopup", "defaultPopupWindow", "x");
        waitFor(() -> dialog() != null);
        dialog().findViewById(R.id.hone_native_positive_button).performClick();
        assertArrayEquals(ok("[true]"), answer(view, "c6"));

        // a web popup needs its url (and may take an animation); a window that is no popup fails
        call(view, "c7", "Window", "showNativeWebPopup", "defaultWebPopupWindow", "x");
        assertArrayEquals(error("E22001", R.string.plugin_invalid_parameter), answer(view, "c7"));
        call(view, "c8", "Window", "showNativeWebPopup", "defaultWindow", "x", "about:blank", "5");
        assertEquals("E22004", answer(view, "c8")[0]);
    }

    @Test
    public void dialogActionsAnswer() {
        WebView view = start();
        call(view, "c1", "Window", "alert", "Title", "Hello");
        assertArrayEquals(ok("[]"), answer(view, "c1"));
        waitFor(() -> dialog() != null);
        assertEquals("Hello", dialogText(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        call(view, "c2", "Window", "alert", "Hello");
        assertArrayEquals(error("E22001", R.string.plugin_invalid_parameter), answer(view, "c2"));

        call(view, "c3", "Window", "confirm", "Sure?");
        waitFor(() -> dialog() != null);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(ok("[true]"), answer(view, "c3"));
        call(view, "c4", "Window", "confirm", "Title", "Sure?");
        waitFor(() -> dialog() != null);
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertArrayEquals(ok("[false]"), answer(view, "c4"));
        call(view, "c5", "Window", "confirm");
        assertArrayEquals(error("E22001", R.string.plugin_invalid_parameter), answer(view, "c5"));
    }
}
