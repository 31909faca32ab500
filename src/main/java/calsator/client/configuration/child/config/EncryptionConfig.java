/*
 * One encryption block: an enabled flag, the names of an encryption provider and a key provider,
 * and lists of request and response types. ConfigChecker.checkProvider requires both names to
 * match entries in the preconfig provider maps.
 */
package calsator.client.configuration.child.config;

import java.io.Serializable;
import java.util.List;

public class EncryptionConfig implements Serializable {
    private static final long serialVersionUID = 1978934132093950721L;
 
    private boolean enabled;
    private String encryptionProviderName;
    private String keyProviderName;
    private List<String> supportedRequestTypes;
    private List<String> supportedResponseTypes;
 
    public boolean isEnabled() {
        return enabled;
    }
 
    public String getEncryptionProviderName() {
        return encryptionProviderName;
    }
 
    public String getKeyProviderName() {
        return keyProviderName;
    }
 
 
    public List<String> getSupportedRequestTypes() {
        return supportedRequestTypes;
    }
 
    public List<String> getSupportedResponseTypes() {
        return supportedResponseTypes;
    }
}
