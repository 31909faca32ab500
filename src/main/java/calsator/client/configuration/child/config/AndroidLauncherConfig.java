/*
 * Android-specific launcher options, reached through LauncherConfig.getAndroid(). They hold a
 * network manager block, whose SSL port defaults to 443, and an external-storage flag.
 */
package calsator.client.configuration.child.config;

import calsator.client.configuration.child.preconfig.NetworkManagerConfig;

import java.io.Serializable;

public class AndroidLauncherConfig implements Serializable {
    private static final long serialVersionUID = -8641297056569192566L;
 
    private NetworkManagerConfig networkManager;
    private boolean useExternalStorage;
 
 
    public boolean isUseExternalStorage() {
        return useExternalStorage;
    }
 
    public NetworkManagerConfig getNetworkManager() {
        return networkManager;
    }
}
