/*
 * Launcher settings: the Android block, a network timeout held as an int, and a JavaScript
 * dev-mode flag. checkConfig only checks that this block exists.
 */
package calsator.client.configuration.child.config;

import java.io.Serializable;

public class LauncherConfig implements Serializable {
    private static final long serialVersionUID = 856108983605753158L;
 
    private AndroidLauncherConfig android;
    private int networkTimeout;
    private boolean jsDevMode;
 
    public AndroidLauncherConfig getAndroid() {
        return android;
    }
 
 
    public int getNetworkTimeout() {
        return networkTimeout;
    }
 
    public boolean isJsDevMode() {
        return jsDevMode;
    }
}
