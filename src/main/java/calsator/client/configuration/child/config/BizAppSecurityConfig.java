/*
 * A single enabled flag. ConfigChecker.checkConfig records it when true, and checkActionflow then
 * requires a verify action.
 */
package calsator.client.configuration.child.config;

import java.io.Serializable;

public class BizAppSecurityConfig implements Serializable {
    private static final long serialVersionUID = 8598359455898957481L;
 
    private boolean enabled;
 
    public boolean isEnabled() {
        return enabled;
    }
}
