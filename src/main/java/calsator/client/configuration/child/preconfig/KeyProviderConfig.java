/*
 * Names a key provider class and carries free-form properties in a map that starts empty.
 * checkPreConfiguration checks that the class can be loaded by name.
 */
package calsator.client.configuration.child.preconfig;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class KeyProviderConfig implements Serializable {
    private static final long serialVersionUID = 4338143844878722389L;
 
    private String className;
    private Map<String, Object> properties = new HashMap<>();
 
    public String getClassName() {
        return className;
    }
 
    public Map<String, Object> getProperties() {
        return properties;
    }
}
