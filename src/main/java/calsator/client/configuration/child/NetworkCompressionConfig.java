/*
 * Compression settings: an enabled flag plus the names used for requests and for responses.
 */
package calsator.client.configuration.child;

import java.io.Serializable;

public class NetworkCompressionConfig implements Serializable {
    private static final long serialVersionUID = -8771465696154252689L;
 
    private boolean enabled;
    private String requestCompression;
    private String responseCompression;
 
 
    public boolean isEnabled() {
        return enabled;
    }
 
    public String getRequestCompression() {
        return requestCompression;
    }
 
    public String getResponseCompression() {
        return responseCompression;
    }
 
    /**
     * True only when both names are non-null and non-empty. For example, request gzip with an
     * empty response name gives false. The enabled flag plays no part here.
     */
    public boolean hasCompression() {
        return requestCompression != null && requestCompression.length() > 0 && responseCompression != null && responseCompression.length() > 0;
    }
}
