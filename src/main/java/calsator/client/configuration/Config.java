/*
 * Root of the parsed configuration: service targets keyed by target id, launcher settings, the
 * biz-app security flag, and two encryption blocks. The Jackson annotation makes deserialization
 * skip unknown JSON properties. ConfigChecker.checkConfig tests each part for null before other
 * code relies on it.
 */
package calsator.client.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import calsator.client.configuration.child.config.BizAppSecurityConfig;
import calsator.client.configuration.child.config.EncryptionConfig;
import calsator.client.configuration.child.config.LauncherConfig;
import calsator.client.configuration.child.config.ServiceTargetConfig;

import java.io.Serializable;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Config implements Serializable {
    private static final long serialVersionUID = -1454181328558224553L;
 
    private Map<String/*targetId*/, ServiceTargetConfig> serviceTargets;
    private LauncherConfig launcher;
    private BizAppSecurityConfig bizAppSecurity;
    private EncryptionConfig bizAppEncryption;
    private EncryptionConfig resourceEncryption;
 
    public Map<String, ServiceTargetConfig> getServiceTargets() {
        return serviceTargets;
    }
 
    public LauncherConfig getLauncher() {
        return launcher;
    }
 
    public BizAppSecurityConfig getBizAppSecurity() {
        return bizAppSecurity;
    }
 
    public EncryptionConfig getBizAppEncryption() {
        return bizAppEncryption;
    }
 
    /**
     * Dereferences bizAppSecurity with no null check, so a missing block throws
     * NullPointerException. checkConfig tests getBizAppSecurity() for null before it calls this.
     */
    public boolean isEnabledBizAppSecurity() {
        return bizAppSecurity.isEnabled();
    }
 
    public EncryptionConfig getResourceEncryption() {
        return resourceEncryption;
    }
}
