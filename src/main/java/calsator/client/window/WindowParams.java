/*
 * Describes a window to open: name, URL, business-app id, extra string params, animation code and
 * a back-key flag. Values are collected on the nested Builder, and build() copies them into a
 * WindowParams, which has getters and no setters. bizapp() and launcher() work out the URL through
 * CalsaTor's resource lookup, so CalsaTor.get() must be ready before either is called.
 */
package calsator.client.window;

import android.text.TextUtils;

import calsator.client.core.CalsaTor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowParams {    
    private static final Logger mLog = LoggerFactory.getLogger(WindowParams.class);
    
    private int animation = 0;
    private String url;
    private String bizappId;
    private String windowName;
    private String[] params;
    private boolean keyBack = false;
    
    public static class Builder {
        int animation = 0;
        String url;
        String bizappId;
        /**
         * Because of this default, hasWindowName() is true unless windowName() is given null or an
         * empty string.
         */
        String windowName = "defaultWebWindow";
        String[] params;
        boolean keyBack = false;

        
        public WindowParams.Builder windowName(String windowName) {
            this.windowName = windowName;
            return this;
        }
        
        public WindowParams.Builder params(String[] params) {
            this.params = params;
            return this;
        }
        
        public WindowParams.Builder animation(int animation) {
            this.animation = animation;
            return this;
        }
        
        public WindowParams.Builder keyback(boolean keyback) {
            this.keyBack = keyback;
            return this;
        }
        
        /**
         * Sets the id and the URL derived from it. Call order matters: a later url() call replaces
         * this URL, and this call replaces any earlier url().
         */
        public WindowParams.Builder bizapp(String bizappId) {
            this.bizappId = bizappId;
            this.url = CalsaTor.get().resource().determineBizAppUrl(bizappId);
            return this;
        }

        /**
         * Points the URL at the launcher business app and resets the window name to the default,
         * undoing an earlier windowName() call; bizappId is left as it was.
         */
        public WindowParams.Builder launcher() {
            this.url = CalsaTor.get().resource().determineBizAppUrl(CalsaTor.get().launcherBizAppId());
            this.windowName = "defaultWebWindow";
            return this;
        }
        
        public WindowParams.Builder url(String url) {
            this.url = url;
            return this;
        }
        
        public WindowParams build() {
            return new WindowParams(this);
        }
    }

    /**
     * Copies the builder field by field; the params array reference is shared, so changing that
     * array after build() also changes what params() returns.
     */
    private WindowParams(WindowParams.Builder builder) {
        animation = builder.animation;
        url = builder.url;
        bizappId = builder.bizappId;
        windowName = builder.windowName;
        params = builder.params;
        keyBack = builder.keyBack;
    }
    
    public static WindowParams.Builder builder() {
        return new WindowParams.Builder();
    }
    
    public int animation() {
        return animation;
    }
    
    public String url() {
        return url;
    }
    
    public String bizappId() {
        return bizappId;
    }
    
    public String windowName() {
        return windowName;
    }
    
    /**
     * TextUtils.isEmpty counts both null and "" as empty.
     */
    public boolean hasWindowName() {
        return !TextUtils.isEmpty(windowName);
    }
    
    public String[] params() {
        return params;
    }
    
    public boolean keyBack() {
        return keyBack;
    }

    /**
     * Logs at error level, so the output shows even when debug logging is off; bizappId, params
     * and keyBack are not printed.
     */
    public void trace() {
        mLog.error("WINDOW NAME : " + windowName);
        mLog.error("URL         : " + url);
        mLog.error("ANIMATION   : " + animation);
    }
}
