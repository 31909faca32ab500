/*
 * Extends the platform WebView with fixed settings. Its constructor installs a chrome client,
 * clears the cache, and sets text zoom, caching, JavaScript, DOM storage, file-URL access and a
 * custom user agent. A static initializer reflectively looks up a static field on an internal
 * platform class. destroy() tears the view down and then sets that field to null when it was
 * found.
 */
package calsator.client.core;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalsaTorWebView extends WebView {
    
    /*===========================================================================
    * PRIVATE ATTRIBUTES AND CLASSES
    *---------------------------------------------------------------------------
    */
    private static final Logger mLog = LoggerFactory.getLogger(CalsaTorWebView.class);
    
    /**
     * Reflected handle to the static sConfigCallback field of android.webkit.BrowserFrame. It
     * stays null when that class or field cannot be found, and destroy() checks for that.
     */
    private static Field sConfigCallback;
    
    static {
        try {
            // Any failure here is swallowed and leaves the handle null: a class absent on the
            // running platform, no such field, or access refused.
            Class<?> clazz = Class.forName("android.webkit.BrowserFrame");
            sConfigCallback = clazz.getDeclaredField("sConfigCallback");
            sConfigCallback.setAccessible(true);
        } catch (Exception e) {
            /* ignored */
        }
    }
    
    
    /*===========================================================================
    * PUBLIC CONSTRUCTORS
    *---------------------------------------------------------------------------
    */
    public CalsaTorWebView(Context context) {
        super(context);
        
        CalsaTorWebChromeClient webChromeClient = new CalsaTorWebChromeClient(context);
        setWebChromeClient(webChromeClient);
        
        // Passing true also removes disk files. Together with LOAD_NO_CACHE and the disabled app
        // cache, nothing stored earlier is served to this view.
        clearCache(true);
        
        getSettings().setTextZoom(100);
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        getSettings().setAppCacheEnabled(false);
        getSettings().setJavaScriptEnabled(true);
        // getUserAgent reads the current agent string, so the result is the platform default with
        // a suffix appended.
        getSettings().setUserAgentString(getUserAgent());
        getSettings().setDomStorageEnabled(true);
        
        // Only on versions newer than Jelly Bean. Scripts loaded from file URLs may not read other
        // file URLs or content from any origin.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            getSettings().setAllowFileAccessFromFileURLs(false);
            getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
    }
    
    /*===========================================================================
    * PRIVATE
    *---------------------------------------------------------------------------
    */
    private String getUserAgent() {
        // Appends a product token and this fixed version name to the default agent, giving
        // "<default agent> <token>/<version> (...)".
        String versionName = "3.2.5_HSP_HTMC.3";
        return String.format("%s CalsaTor Mobile/%s (Hanwha S&C)", getSettings().getUserAgentString(), versionName);
    }
    
    /*===========================================================================
    * PUBLIC
    *---------------------------------------------------------------------------
    */
    @Override
    public void destroy() {
        // Detaches the chrome client and drops cached drawing, history and child views before the
        // platform destroy runs.
        setWebChromeClient(null);
        destroyDrawingCache();
        clearHistory();
        removeAllViews();
        try {
            // freeMemory is called only on versions older than KitKat Watch. A failure is logged
            // so teardown still reaches super.destroy().
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                freeMemory();
            }
        } catch (Exception e) {
            mLog.error("ERROR: " + e.getMessage());
        }
        super.destroy();
        
        try {
            // Runs after super.destroy(). The target is null because the field is static, and
            // writing null drops whatever object it held.
            if (sConfigCallback != null) {
                sConfigCallback.set(null, null);
            }
        } catch (Exception e) {
            mLog.error("ERROR: " + e.getMessage());
        }
    }
}
