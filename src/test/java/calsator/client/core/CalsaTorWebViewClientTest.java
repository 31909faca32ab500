/*
 * Tests the activity's WebViewClient, calling its callbacks directly on the WebView built by
 * start(). One test checks that a failed load shows an error dialog whose text depends on the
 * error code, and that a failing subresource shows none. The other checks that tel and sms links
 * are handed to system activities, while http links stay in the WebView. error() builds the
 * WebResourceError these callbacks need.
 */
package calsator.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import calsator.android.core.R;

import com.wellania.htccprm.AppTest;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CalsaTorWebViewClientTest extends AppTest {
    /**
     * This is used both as the address of a failed load and as an ordinary http link that the
     * client must leave to the WebView.
     */
    private static final String PAGE = "http://127.0.0.1:18080/missing.html";

    @Test
    public void aFailedLoadShowsTheMessageForItsCode() {
        WebView view = start();
        WebViewClient client = shadowOf(view).getWebViewClient();

        client.onReceivedError(view, request(PAGE), error(WebViewClient.ERROR_CONNECT));
        // The connect error shows its message, a newline and the failed address.
        assertEquals(activity.getString(R.string.webview_http_connect_to_server_error) + "\n" + PAGE, dialogText(dialog()));
        // The dialog is dismissed before the next error, so dialog() then returns the new one.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);

        client.onReceivedError(view, request(PAGE), error(WebViewClient.ERROR_UNKNOWN));
        // The unknown error code shows its message alone, with no address.
        assertEquals(activity.getString(R.string.webview_unknown_error), dialogText(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);

        // an image of the page that fails leaves the page as it is
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse("http://127.0.0.1:18080/missing.png") : method.getName().startsWith("is") ? false : null);
        client.onReceivedError(view, image, error(WebViewClient.ERROR_FILE_NOT_FOUND));
        assertNull(dialog());
    }

    @Test
    public void telAndSmsAddressesGoToTheSystem() {
        WebView view = start();
        WebViewClient client = shadowOf(view).getWebViewClient();

        // Returning true tells the WebView that the client has handled the tel link itself.
        assertTrue(client.shouldOverrideUrlLoading(view, request("tel:0212345678")));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:0212345678", dial.getDataString());

        // The sms address becomes an smsto address, and its body query value moves into the
        // sms_body extra.
        assertTrue(client.shouldOverrideUrlLoading(view, request("sms:0212345678?body=Hello")));
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:0212345678", sms.getDataString());
        assertEquals("Hello", sms.getStringExtra("sms_body"));

        // An http address returns false, so the WebView loads it, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(view, request(PAGE)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // a device with no dialer: the page stays
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, request("tel:0212345678")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }


    /**
     * Only the code matters to the client's choice of message; the description is fixed text.
     */
    private static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return code;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR";
            }
        };
    }
}
