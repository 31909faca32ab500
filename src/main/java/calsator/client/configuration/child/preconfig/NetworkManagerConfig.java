/*
 * Network manager settings: an enabled flag, an SSL port kept as a string, and a list of SSL
 * protocol names.
 */
package calsator.client.configuration.child.preconfig;

import java.io.Serializable;
import java.util.List;

public class NetworkManagerConfig implements Serializable {
    private static final long serialVersionUID = -8112362383544192907L;
 
    private boolean enabled;
    private String sslPort;
    private List<String> sslProtocols;
 
    public boolean isEnabled() {
        return enabled;
    }
 
    /**
     * A null or empty port falls back to 443. Otherwise the text is parsed, so 8443 gives 8443,
     * and non-numeric text throws NumberFormatException.
     */
    public int getSslPort() {
        return sslPort == null || sslPort.length() == 0 ? 443 : Integer.parseInt(sslPort);
    }
 
    public List<String> getSslProtocols() {
        return sslProtocols;
    }
 
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
