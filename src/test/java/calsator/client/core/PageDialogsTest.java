/*
 * Tests the dialogs the activity shows for the page. It covers JavaScript alert, confirm and
 * prompt through the WebChromeClient, the same alerts and confirms called through the bridge, and
 * the loading screen with its download progress form. It also covers the certificate dialog raised
 * by TrustManagerProxy when a server chain is checked. Certificate checks run on their own thread
 * through checkServer, and the test presses dialog buttons until the returned Future completes or
 * fails. assertRefused expects that failure to be a CertificateException.
 */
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

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.X509TrustManager;

import org.junit.Test;

public class PageDialogsTest extends AppTest {

    /** A server's own certificate, signed by itself. */
    private static final String SELF_SIGNED = "MIIBLzCB16ADAgECAggeiQT9n8lEPTAKBggqhkjOPQQDAjAMMQowCAYDVQQDEwFh"
            + "MCAXDTI2MTIxODA2NTM0OFoYDzIxMjYxMTI0MDY1MzQ4WjAMMQowCAYDVQQDEwFh"
            + "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEA51auarAMySNNRRceSeux+/rwcMw"
            + "j3IZcO+bcd5ofulxn+Q+t5U9AS5lKDxOL+dtbWBG093RE+xaG3FYxLCNrKMhMB8w"
            + "HQYDVR0OBBYEFFfV68bJ/epzX209ZM2LkqURBhukMAoGCCqGSM49BAMCA0cAMEQC"
            + "IBbfJwTfgATl0/2OBat40B16u5m4moKrdCR+T7LQmr5eAiAroivpSPWUHG5JKNGJ"
            + "3+HgeM3bASTb5Ploe5YJSk44AQ==";

    @Test
    public void pageAlertsAndConfirmsAnswerByTheButtonPressed() {
        WebView view = start();
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        // Each JsResult gets a receiver that does nothing. getResult and the shadow's wasCancelled
        // then show which button the dialog pressed.
        JsResult alert = new JsResult(result -> { }), ok = new JsResult(result -> { }), declined = new JsResult(result -> { });

        chrome.onJsAlert(view, view.getUrl(), "Saved", alert);
        assertEquals("Saved", dialogText(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        chrome.onJsConfirm(view, view.getUrl(), "Delete?", ok);
        assertEquals("Delete?", dialogText(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        chrome.onJsConfirm(view, view.getUrl(), "Delete?", declined);
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        // OK on the alert and on the accepted confirm both set a true result, while the declined
        // confirm counts as cancelled.
        assertTrue(alert.getResult() && ok.getResult());
        assertTrue(shadowOf(declined).wasCancelled());

        // The bridge alert takes a title and a message, and the dialog's text is the message.
        call(view, "cb1", "Window", "alert", "Notice", "Saved");
        waitFor(() -> dialog() != null);
        assertEquals("Saved", dialogText(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        call(view, "cb2", "Window", "confirm", "Notice", "Delete?");
        waitFor(() -> dialog() != null);
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        // Pressing the negative button answers the bridge confirm with the array [false], brackets
        // URL-encoded.
        assertTrue(reply(view, "cb2").contains("'%5Bfalse%5D'"));

        // a bridge call whose address names only the page's context
        JsPromptResult prompt = new JsPromptResult(result -> { });
        // The prompt's message is the bridge address. Its default value carries the call as a JSON
        // array: callback id, plugin, method, a fourth field, and the arguments as JSON text.
        // Returning true consumes the prompt.
        assertTrue(chrome.onJsPrompt(view, view.getUrl(), "hone://hone", "[\"cb3\",\"Window\",\"isFullscreen\",\"N\",\"[]\"]", prompt));
        assertTrue(reply(view, "cb3").startsWith("hone.callFromNative("));
    }

    @Test
    public void loadingScreensShowHideAndCountTheDownload() {
        WebView view = start();
        // The same loading object is used by the bridge calls and by the direct show below.
        LoadingDialogBase loading = DialogDelegate.get().loading(activity);
        call(view, "cb1", "Window", "showLoadingScreen", "Please wait");
        waitFor(loading::isShowing);
        assertEquals("Please wait", text(R.id.spinner_message));
        call(view, "cb2", "Window", "hideLoadingScreen");
        waitFor(() -> !loading.isShowing());

        // the form a download shows: 2,500,000 of 5,000,000 bytes
        loading.show(LoadingDialog.builder().max(5000000).horizontal().message("Downloading").build());
        loading.setProgress(2500000);
        // The progress text is updated on the main looper, so it is read only after idle().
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
        // The caller's view is placed inside the dialog: its root view is the dialog window's
        // decor view.
        assertTrue(own.getRootView() == first.getWindow().getDecorView());

        loading.show(LoadingDialog.builder().message("Please wait").build());
        idle();
        // Showing a different form closes the first dialog, and the spinner message is found in
        // the new one.
        assertFalse(first.isShowing());
        TextView message = dialog().getWindow().getDecorView().findViewById(R.id.spinner_message);
        assertEquals("Please wait", message.getText().toString());
    }

    @Test
    public void theCertificateDialogGoesOnOrStopsAndRemembers() throws Exception {
        start();
        // The check runs off the test thread, so the test can press a dialog button while the
        // check waits for the answer.
        Future<?> check = checkServer(TrustManagerProxy.newInstance(activity));
        waitFor(() -> dialog() != null);
        dialog().findViewById(R.id.negative).performClick();
        assertRefused(check);

        // an answer holds for the chain answered: a request's connections ask again of another
        X509TrustManager proxy = TrustManagerProxy.newInstance(activity);
        X509Certificate selfSigned = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(SELF_SIGNED)));
        check = checkServer(proxy);
        waitFor(() -> dialog() != null);
        // Pressing positive lets the check return normally; get() rethrows anything it threw.
        dialog().findViewById(R.id.positive).performClick();
        check.get();
        // The same proxy asks again for a different chain, and a negative answer there refuses it.
        check = checkServer(proxy, selfSigned);
        waitFor(() -> dialog() != null);
        dialog().findViewById(R.id.negative).performClick();
        assertRefused(check);

        check = checkServer(TrustManagerProxy.newInstance(activity), selfSigned);
        waitFor(() -> dialog() != null);
        // Ticking the check box before pressing positive is what makes the answer remembered for
        // new proxies.
        dialog().findViewById(R.id.check).performClick();
        dialog().findViewById(R.id.positive).performClick();
        check.get();
        // remembered: no dialog waits for an answer any more, for that certificate alone
        checkServer(TrustManagerProxy.newInstance(activity), selfSigned).get(10, TimeUnit.SECONDS);
        // The empty chain was never remembered, so a new proxy asks about it again.
        check = checkServer(TrustManagerProxy.newInstance(activity));
        waitFor(() -> dialog() != null);
        dialog().findViewById(R.id.positive).performClick();
        check.get();
    }

    private static void assertRefused(Future<?> check) throws InterruptedException {
        // get() wraps what the check threw in an ExecutionException. If the check returns, fail()
        // ends the test.
        try {
            check.get();
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof CertificateException);
        }
    }

    /** The check NetworkOkHttp's connections make, here of a chain that the system does not trust. */
    private Future<?> checkServer(X509TrustManager proxy, X509Certificate... chain) {
        // A new single-thread executor is made for each check. The auth type passed to
        // checkServerTrusted is always RSA.
        return Executors.newSingleThreadExecutor().submit(() -> {
            proxy.checkServerTrusted(chain, "RSA");
            return null;
        });
    }

    private static String text(int id) {
        // The text is read from whichever dialog dialog() currently returns.
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }
}
