package calsator.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import calsator.android.core.R;
import calsator.client.core.interfaces.LoadingDialogBase;
import calsator.client.core.net.TrustManagerProxy;

import com.wellania.htccprm.AppTest;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PageDialogsTest extends AppTest {

    @Test
    public void pageAlertsAndConfirmsAnswerByTheButtonPressed() {
        WebView view = start();
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        JsResult alert = new JsResult(result -> { }), ok = new JsResult(result -> { }), declined = new JsResult(result -> { });

        chrome.onJsAlert(view, view.getUrl(), "Saved", alert);
        assertEquals("Saved", dialogText(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        chrome.onJsConfirm(view, view.getUrl(), "Delete?", ok);
        assertEquals("Delete?", dialogText(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        chrome.onJsConfirm(view, view.getUrl(), "Delete?", declined);
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(alert.getResult() && ok.getResult());
        assertTrue(shadowOf(declined).wasCancelled());

        call(view, "cb1", "Window", "alert", "Notice", "Saved");
        waitFor(() -> dialog() != null);
        assertEquals("Saved", dialogText(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        call(view, "cb2", "Window", "confirm", "Notice", "Delete?");
        waitFor(() -> dialog() != null);
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(reply(view, "cb2").contains("'%5Bfalse%5D'"));

        // a bridge call whose address names only the page's context
        JsPromptResult prompt = new JsPromptResult(result -> { });
        assertTrue(chrome.onJsPrompt(view, view.getUrl(), "hone://hone", "[\"cb3\",\"Window\",\"isFullscreen\",\"N\",\"[]\"]", prompt));
        assertTrue(reply(view, "cb3").startsWith("hone.callFromNative("));
    }

    @Test
    public void loadingScreensShowHideAndCountTheDownload() {
        WebView view = start();
        LoadingDialogBase loading = DialogDelegate.get().loading(activity);
        call(view, "cb1", "Window", "showLoadingScreen", "Please wait");
        waitFor(loading::isShowing);
        assertEquals("Please wait", text(R.id.spinner_message));
        call(view, "cb2", "Window", "hideLoadingScreen");
        waitFor(() -> !loading.isShowing());

        // the form a download shows: 2,500,000 of 5,000,000 bytes
        loading.show(LoadingDialog.builder().max(5000000).horizontal().message("Downloading").build());
        loading.setProgress(2500000);
        idle();
        assertEquals("50%", text(R.id.percent));
        assertEquals("2.4MB/4.8MB", text(R.id.download));
    }

    @Test
    public void aLoadingScreenShowsTheCallersViewAndThenItsOwnAgain() {
        start();
        LoadingDialogBase loading = DialogDelegate.get().loading(activity);
        TextView own = new TextView(activity);
        loading.show(LoadingDialog.builder().view(own).build());
        idle();
        android.app.Dialog first = dialog();
        assertTrue(own.getRootView() == first.getWindow().getDecorView());

        loading.show(LoadingDialog.builder().message("Please wait").build());
        idle();
        assertFalse(first.isShowing());
        TextView message = dialog().getWindow().getDecorView().findViewById(R.id.spinner_message);
        assertEquals("Please wait", message.getText().toString());
    }

    @Test
    public void theCertificateDialogGoesOnOrStopsAndRemembers() throws Exception {
        start();
        Future<?> check = checkServer();
        waitFor(() -> dialog() != null);
        dialog().findViewById(R.id.negative).performClick();
        try {
            check.get();
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof CertificateException);
        }

        check = checkServer();
        waitFor(() -> dialog() != null);
        dialog().findViewById(R.id.check).performClick();
        dialog().findViewById(R.id.positive).performClick();
        check.get();
        // remembered: no dialog waits for an answer any more
        checkServer().get(10, TimeUnit.SECONDS);
    }

    /** The check NetworkOkHttp's connections make, here of a chain that the system does not trust. */
    private Future<?> checkServer() {
        return Executors.newSingleThreadExecutor().submit(() -> {
            TrustManagerProxy.newInstance(activity).checkServerTrusted(new X509Certificate[0], "RSA");
            return null;
        });
    }

    private static String text(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }
}
