/*
 * Drives the window stack through Window calls from the launcher page: a bizapp window over the
 * launcher and back out, a native window's layout, native and web popups answering their opener,
 * alerts for unknown or mismatched window ids, and back navigation within a web window's history.
 * Each test starts its own app and waits on the main looper for asynchronous window changes.
 */
package calsator.client.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.webkit.WebView;

import calsator.android.core.R;
import calsator.client.core.CalsaTor;
import calsator.client.window.DefaultWindow;
import calsator.client.window.WindowBase;

import com.wellania.htccprm.AppTest;

import java.net.URLDecoder;

import org.junit.Test;

public class WindowServiceTest extends AppTest {

    @Test
    public void aBizappWindowOpensOverTheLauncherAndBackPopsIt() {
        WebView launcher = start();
        // The launcher's window, kept so the test can check that back returns to this same
        // instance.
        WindowBase first = currentWindow();

        call(launcher, "cb1", "Window", "goToBizappWindow", "defaultWebWindow", "bizcommon");
        // The window switch is not immediate, so the test waits until the current window changes.
        waitFor(() -> currentWindow() != first);
        assertTrue(webView(currentWindow()).getUrl().endsWith("/www/bizcommon/index.html"));

        activity.onBackPressed();
        idle();
        // Back pops the bizapp window and returns to the launcher without finishing the activity.
        assertSame(first, currentWindow());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aNativeWindowShowsItsLayoutOverTheStack() {
        call(start(), "cb1", "Window", "goToNativeWindow", "defaultWindow", "p");
        waitFor(() -> currentWindow() instanceof DefaultWindow);
        // main_layout then holds the launcher and the native window, and the native window holds
        // its one layout view.
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.main_layout)).getChildCount());
        assertEquals(1, currentWindow().getChildCount());
    }

    @Test
    public void theNativePopupAnswersWithTheButtonPressed() throws Exception {
        WebView view = start();
        call(view, "cb1", "Window", "showNativePopup", "defaultPopupWindow", "p");
        waitFor(() -> dialog() != null);
        // The positive button answers [true] and the negative [false]; the reply is decoded first
        // because its data is URL-encoded.
        dialog().findViewById(R.id.hone_native_positive_button).performClick();
        assertTrue(decoded(reply(view, "cb1")).contains("[true]"));

        call(view, "cb2", "Window", "showNativePopup", "defaultPopupWindow", "p");
        waitFor(() -> dialog() != null);
        dialog().findViewById(R.id.hone_native_negative_button).performClick();
        assertTrue(decoded(reply(view, "cb2")).contains("[false]"));
    }

    @Test
    public void theWebPopupAnswersTheOpenerWhenItCloses() throws Exception {
        WebView view = start();
        String url = "file://" + CalsaTor.get().resource().resourcePath() + "/bizcommon/index.html";
        call(view, "cb1", "Window", "showNativeWebPopup", "defaultWebPopupWindow", "p", url);
        waitFor(() -> dialog() != null);
        Dialog popup = dialog();
        WebView page = (WebView) ((ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, page.getUrl());
        // Nothing is evaluated in the opener while the popup is open.
        assertTrue(scripts(view).isEmpty());

        // Closing the popup with back answers the opener with the popup's URL. JSON escapes its
        // slashes, so they are unescaped before matching.
        popup.onBackPressed();
        idle();
        assertFalse(popup.isShowing());
        assertTrue(decoded(reply(view, "cb1")).replace("\\/", "/").contains("[\"" + url + "\"]"));
    }

    @Test
    public void unknownAndMismatchedWindowIdsAreReported() throws Exception {
        WebView view = start();
        call(view, "cb1", "Window", "goToNativeWindow", "noSuchWindow", "p");
        // Each alert's text is its format string filled with the window id; assertAlert also
        // dismisses it so the next call's dialog is the latest.
        assertAlert(R.string.config_not_found_window, "noSuchWindow");

        call(view, "cb2", "Window", "goToBizappWindow", "defaultPopupWindow", "bizcommon");
        assertAlert(R.string.popup_window_is_popupwindow, "defaultPopupWindow");

        call(view, "cb3", "Window", "showNativePopup", "defaultWindow", "p");
        assertAlert(R.string.popup_window_not_popupwindow, "defaultWindow");
        // A full window id given to showNativePopup also answers the call with the execute error,
        // and main_layout keeps only the launcher.
        assertTrue(decoded(reply(view, "cb3")).contains(activity.getString(R.string.plugin_execute_error)));
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.main_layout)).getChildCount());
    }

    @Test
    public void backGoesBackInTheWebWindowsHistoryFirst() {
        WebView view = start();
        String launcher = view.getUrl();
        // the page follows a link: the WebView keeps both pages in its history
        shadowOf(view).pushEntryToHistory(launcher);
        // The history now holds the launcher and then the bizcommon page, so back returns to the
        // launcher in the same WebView instead of popping a window.
        shadowOf(view).pushEntryToHistory("file://" + CalsaTor.get().resource().resourcePath() + "/bizcommon/index.html");

        activity.onBackPressed();
        idle();
        assertEquals(launcher, view.getUrl());
        assertFalse(activity.isFinishing());
    }

    /**
     * Waits for the alert, compares its text, and presses its positive button to close it.
     */
    private void assertAlert(int format, String windowId) {
        waitFor(() -> dialog() != null);
        assertEquals(String.format(activity.getString(format), windowId), dialogText(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    private static String decoded(String script) throws Exception {
        return URLDecoder.decode(script, "UTF-8");
    }
}
