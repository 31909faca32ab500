/*
 * Window filled by one web view that takes its starting address from the window properties and
 * forwards lifecycle events to the page as script calls. onCreate runs on the UI thread. When the
 * launcher config enables JS dev mode, it opens a generated index of local development folders;
 * otherwise it loads the property URL if isUrl accepts it. Pause, resume and locale changes call
 * functions on the page's hone object. destroy releases the web view and nulls the field, after
 * which the null checks turn the other calls into no-ops or null results.
 */
package calsator.client.window;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;

import calsator.client.configuration.child.config.LauncherConfig;
import calsator.client.core.CalsaTor;
import calsator.client.core.CalsaTorWebView;
import calsator.client.core.CalsaTorWebViewClient;
import calsator.client.core.interfaces.IWebView;
import calsator.client.permission.PermissionUtils;
import calsator.client.service.WindowService;
import calsator.client.util.FileSystemUtils;
import calsator.client.util.LocaleUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class WebWindowBase extends WindowBase implements IWebView {
    private static final Logger mLog = LoggerFactory.getLogger(WebWindowBase.class);

    /**
     * Property keys read in onCreate; when both are present, the loadUrl value overrides the
     * currentUrl value.
     */
    private static final String KEY_CURRENT_URL = "currentUrl";
    private static final String KEY_LOAD_URL    = "loadUrl";

    protected WebView mWebView;
    protected final Activity mActivity;

    protected String mUrl;

    public WebWindowBase(Context context, WindowService service) {
        super(context, service);

        mActivity = service.getActivity();
        mWebView = new CalsaTorWebView(context);

        mWebView.setWebViewClient(new CalsaTorWebViewClient(mActivity));
        // The web view fills the window in both directions.
        addView(mWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onCreate(Activity activity, WindowParams params) {
        // The work is posted to the UI thread, where web view calls belong. The dev-mode branch
        // returns early, so the property URL is never loaded in that mode.
        mActivity.runOnUiThread(() -> {
            LauncherConfig launcherConfig = CalsaTor.get().config().json().getLauncher();
            if (launcherConfig != null && launcherConfig.isJsDevMode()) {
                // The index is written and loaded only if the storage write permission is granted;
                // otherwise nothing is loaded.
                PermissionUtils.checkPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0, (requestCode, allGranted) -> {
                    if (!allGranted) {
                        return;
                    }

                    String jsdevPath = CalsaTor.get().resource().jsDevPath();
                    File jsdevDir = new File(jsdevPath);
                    if (!jsdevDir.exists()) {
                        FileSystemUtils.makeDirectory(jsdevDir);
                    }

                    File file = new File(jsdevPath, "jsdev.html");
                    // The index file is rewritten on every create, so it lists the folders present
                    // at that moment.
                    FileSystemUtils.write(file, makeJsDevMode(jsdevPath));

                    mWebView.loadUrl("file://" + file.getAbsolutePath());
                });
                return;
            }

            String url;
            //noinspection ConstantConditions
            if (mProperties != null && mProperties.containsKey(KEY_CURRENT_URL)) {
                url = (String) mProperties.get(KEY_CURRENT_URL);
            } else {
                url = null;
            }

            //noinspection ConstantConditions
            if (mProperties != null && mProperties.containsKey(KEY_LOAD_URL)) {
                url = (String) mProperties.get(KEY_LOAD_URL);
            }

            // An empty or rejected address leaves the web view blank and mUrl unchanged.
            if (TextUtils.isEmpty(url) || !isUrl(url)) {
                return;
            }

            mUrl = url;
            mWebView.loadUrl(url);

            if (mLog.isDebugEnabled()) {
                mLog.debug("PROPERTY URL : " + url);
            }
        });
    }

    /**
     * Builds a page that links to index.html inside each subfolder of jsdevPath. A folder named
     * app yields a list item linking ./app/index.html with the label app.
     */
    private String makeJsDevMode(String jsdevPath) {
        ArrayList<String> dirs = FileSystemUtils.getDirectories(jsdevPath);
        StringBuilder sb = new StringBuilder("<html><head><title>JS DEV MODE</title><style>li {list-style:none; padding-bottom:20px; clear:both;} a {font-size:16pt}</style></head><body><h1>JS DEV MODE</h1><hr><ul>");
        for (String dir : dirs) {
            sb.append(String.format("<li><a href='./%s/index.html'>%s</a></li>", dir, dir));
        }
        return sb.append("</ul></body></html>").toString();
    }

    @Override
    public void setCurrentUrl(String url) {
        loadUrl(url);
    }

    @Override
    public void loadUrl(String url) {
        // mUrl records the request even after destroy has cleared the web view.
        mUrl = url;
        if (mWebView != null) {
            mWebView.loadUrl(url);
        }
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
    public boolean canGoBack() {
        return mWebView != null && mWebView.canGoBack();
    }

    /**
     * Returns true when the back press stepped back in page history, and false so the caller can
     * handle it otherwise.
     */
    @Override
    public boolean onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }

        return false;
    }

    @Override
    public void onPause() {
        evaluateJavascript("hone.onPause()");
    }

    @Override
    public void onResume() {
        evaluateJavascript("hone.onResume()");
    }

    @Override
    public void onSystemLocaleChanged() {
        // Both codes are wrapped in double quotes to form script string literals, so an en-US
        // locale produces hone.onSystemLocaleChanged("en","US").
        String countryCode = "\"" + LocaleUtils.getLocale().getCountry() + "\"";
        String languageCode = "\"" + LocaleUtils.getLocale().getLanguage() + "\"";
        evaluateJavascript("hone.onSystemLocaleChanged(" + languageCode + "," + countryCode + ")");
    }

    @Override
    public void clearHistory() {
        if (mWebView == null) {
            return;
        }

        mWebView.clearHistory();
    }

    @Override
    public WebView getWebView() {
        return mWebView;
    }

    private boolean isUrl(String url) {
        try {
            Pattern pattern = Pattern.compile("^(https?|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]");
            return pattern.matcher(url).matches();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The view is detached before it is destroyed. Nulling the field makes repeated calls return
     * at the null check.
     */
    public void destroy() {
        if (mWebView == null) {
            return;
        }

        removeAllViews();
        mWebView.destroy();
        mWebView = null;
        System.gc();
    }

    @Override
    public void evaluateJavascript(String script) {
        if (mLog.isDebugEnabled()) {
            mLog.debug("evaluateJavascript : " + script);
        }

        if (mWebView == null) {
            return;
        }

        // Scripts run without a result callback above KITKAT and as javascript: URLs on older
        // levels.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            mWebView.evaluateJavascript(script, null);
        } else {
            mWebView.loadUrl("javascript:" + script);
        }
    }
}
