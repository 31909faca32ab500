/*
 * Wraps a single enabled flag in a serializable type that is read through isEnabled().
 */
package calsator.client.configuration.child.config;

import java.io.Serializable;

public class JsDevModeConfig implements Serializable {
    private static final long serialVersionUID = -3889959837876971394L;
 
    private boolean enabled;
 
    public boolean isEnabled() {
        return enabled;
    }
}
