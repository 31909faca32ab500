/*
 * Wraps a WebView: loading URLs, running JavaScript, going back through history and handling the
 * back key, plus a deprecated stored current URL.
 */
package calsator.client.core.interfaces;

import android.webkit.WebView;

public interface IWebView {
    WebView getWebView();

    String getUrl();
    void loadUrl(String url);
    void evaluateJavascript(String js);

    boolean canGoBack();
    void clearHistory();

    boolean onBackPressed();

    @Deprecated
    String getCurrentUrl();
    @Deprecated
    void setCurrentUrl(String url);
}
