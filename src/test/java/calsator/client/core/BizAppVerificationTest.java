/*
 * Tests the checks of installed bizapp files against their received hashes in three places: a run
 * of VerifyBizAppAction, the file watch while the app runs, and the WebView's check of the files
 * it loads. Each path that sees a changed file must show the forgery alert, remove every bizapp
 * and set hsp_restore_app to 1.
 */
package calsator.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import calsator.android.core.R;
import calsator.client.actionflow.action.VerifyBizAppAction;

import com.wellania.htccprm.AppTest;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Test;

public class BizAppVerificationTest extends AppTest {

    @Test
    public void aChangedFileFailsTheVerificationAndResetsTheApps() throws Exception {
        start();
        assertEquals("true", CalsaTor.get().preference("isReceivedHash"));
        // Watching is turned off so that only the explicit action can raise the alert.
        activity.setWatching(false);
        change("common/hone.js");

        run(VerifyBizAppAction.class);
        assertForgeryAlert();
    }

    @Test
    public void theWatchCatchesAChangeWhileTheAppRuns() throws Exception {
        start();
        activity.setWatching(false);
        change("common/index.html");
        // With the watch off, a change followed by a half-second wait must leave no dialog.
        Thread.sleep(500);
        idle();
        assertNull(dialog());

        activity.setWatching(true);
        change("common/hone.js");
        waitFor(() -> dialog() != null);
        assertForgeryAlert();
    }

    @Test
    public void theWebViewChecksTheHashOfWhatItLoads() throws Exception {
        WebView view = start();
        activity.setWatching(false);
        String url = "file://" + change("common/hone.js");
        // A dynamic proxy implements WebResourceRequest, answering getUrl with the file URL and
        // null for every other method.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> "getUrl".equals(method.getName()) ? Uri.parse(url) : null);

        // Calls the client's interception hook directly, as the WebView would when loading that
        // file.
        shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request);
        idle();
        assertForgeryAlert();
    }

    private static String change(String path) throws Exception {
        File file = new File(CalsaTor.get().resource().resourcePath(), path);
        // Appending keeps the file in place but changes its hash.
        Files.write(file.toPath(), "// changed\n".getBytes("UTF-8"), StandardOpenOption.APPEND);
        return file.getPath();
    }

    private void assertForgeryAlert() {
        assertEquals(activity.getString(R.string.verifybizapp_forgery_app), dialogText(dialog()));
        assertTrue(CalsaTor.get().resource().bizAppList().isEmpty());
        assertEquals("1", CalsaTor.get().preference("hsp_restore_app"));
    }
}
