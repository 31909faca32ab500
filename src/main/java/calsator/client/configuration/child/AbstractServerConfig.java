/*
 * Shared server settings for service targets and the operations block: compression, encryption,
 * default content type, and the address parts that the two path getters join.
 */
package calsator.client.configuration.child;

import calsator.client.configuration.child.config.EncryptionConfig;

import java.io.Serializable;

public abstract class AbstractServerConfig implements Serializable {
    private static final long serialVersionUID = -7899168576148850441L;
 
    private NetworkCompressionConfig networkCompression;
    private String defaultContentType;
    private EncryptionConfig networkEncryption;
    private String baseAddress;
    private String port;
    private String contextPath;
    private String applicationPath;
 
    public EncryptionConfig getNetworkEncryption() {
        return networkEncryption;
    }
 
    public NetworkCompressionConfig getNetworkCompression() {
        return networkCompression;
    }
 
 
    /**
     * Only a colon is inserted after the address, so contextPath and applicationPath must carry
     * their own leading slashes. For example, B, 80, /c and /a give B:80/c/a. A null part prints
     * as null.
     */
    public String getServerApplicationPath() {
        return String.format("%s:%s%s%s", baseAddress, port, contextPath, applicationPath);
    }
 
    /**
     * @return base address, port and context path joined
     */
    public String getServerContextPath() {
        return String.format("%s:%s%s", baseAddress, port, contextPath);
    }
}
