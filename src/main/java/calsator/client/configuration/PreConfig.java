/*
 * Pre-configuration holding the launcher app id and version, the target device type, the
 * operations server block, and the named encryption and key providers.
 * ConfigChecker.checkPreConfiguration loads each provider's class. checkProvider later looks
 * provider names up in these maps through CalsaTor.get().
 */
package calsator.client.configuration;

import calsator.client.configuration.child.preconfig.EncryptionProviderConfig;
import calsator.client.configuration.child.preconfig.KeyProviderConfig;
import calsator.client.configuration.child.preconfig.OperationsConfig;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PreConfig implements Serializable {
    private static final long serialVersionUID = 8630615604234488839L;
 
    private String launcherAppId;
    private int launcherAppVersion;
    private String targetDeviceType;
 
    private OperationsConfig operations;
 
    /**
     * Both maps start empty, so with no providers set, loops can iterate them without a null
     * check.
     */
    private Map<String/*encryptionProviderName*/, EncryptionProviderConfig> encryptionProviders = new HashMap<>();
    private Map<String/*keyProviderName*/, KeyProviderConfig> keyProviders = new HashMap<>();
 
    public String getLauncherAppId() {
        return launcherAppId;
    }
 
    public int getLauncherAppVersion() {
        return launcherAppVersion;
    }
 
    public String getTargetDeviceType() {
        return targetDeviceType;
    }
 
    public OperationsConfig getOperations() {
        return operations;
    }
 
    public Map<String/*encryptionProviderName*/, EncryptionProviderConfig> getEncryptionProviders() {
        return encryptionProviders;
    }
 
    public Map<String/*keyProviderName*/, KeyProviderConfig> getKeyProviders() {
        return keyProviders;
    }
 
    /**
     * All three helpers reach through operations into a nested block, so a missing operations
     * object or a missing block throws NullPointerException.
     */
    public boolean isEnabledNetworkEncryption() {
        return operations.getNetworkEncryption().isEnabled();
    }
 
    public boolean isEnabledNetworkCompress() {
        return operations.getNetworkCompression().isEnabled();
    }
 
    /**
     * Unlike isEnabledNetworkCompress, this ignores the enabled flag and only reports whether both
     * compression names are non-empty.
     */
    public boolean hasNetworkCompress() {
        return operations.getNetworkCompression().hasCompression();
    }
}
