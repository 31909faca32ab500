/*
 * Popup whose whole content is a single web view. The IWebView methods forward loading, history
 * and script calls to that view. When the dialog is dismissed, the listener receives the address
 * the page ended on, and the web view is then destroyed.
 */
package calsator.client.window;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import calsator.client.core.CalsaTorWebView;
import calsator.client.core.CalsaTorWebViewClient;
import calsator.client.core.interfaces.IWebView;
import calsator.client.service.WindowService;

public abstract class WebPopupWindowBase extends PopupWindowBase implements IWebView {
    protected final WebView mWebView;
    protected final Activity mActivity;

    public WebPopupWindowBase(Context context, WindowService service) {
        super(context, service);
        mWebView = new CalsaTorWebView(context);
        mActivity = service.getActivity();

        // The client is built from the plain context here, whereas WebWindowBase passes the
        // activity.
        mWebView.setWebViewClient(new CalsaTorWebViewClient(context));

        mDialog.setContentView(mWebView);
        // Closing the popup answers the opener with the address its page ended on.
        mDialog.setOnDismissListener((dialog) -> {
            if (mListener != null) {
                mListener.onResult(1, mWebView.getUrl());
            }
            // The URL is read for the listener before destroy, because a destroyed web view no
            // longer reports one.
            mWebView.destroy();
            System.gc();
        });
    }

    @Override
    public void setCurrentUrl(String url) {
        loadUrl(url);
    }

    @Override
    public void loadUrl(String url) {
        if (mWebView == null) {
            return;
        }

        mWebView.loadUrl(url);
    }

    @Override
    public String getCurrentUrl() {
        return getUrl();
    }

    @Override
    public String getUrl() {
        if (mWebView == null) {
            return null;
        }

        return mWebView.getUrl();
    }

    @Override
    public void clearHistory() {
        if (mWebView == null) {
            return;
        }

        mWebView.clearHistory();
    }

    @Override
    public boolean canGoBack() {
        return mWebView != null && mWebView.canGoBack();
    }

    @Override
    public WebView getWebView() {
        return mWebView;
    }

    /**
     * Above KITKAT the script runs through evaluateJavascript with no result callback. On older
     * levels it is loaded as a URL instead, so "a()" becomes "javascript:a()".
     */
    @Override
    public void evaluateJavascript(String script) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            mWebView.evaluateJavascript(script, null);
        } else {
            mWebView.loadUrl("javascript:" + script);
        }
    }
}
