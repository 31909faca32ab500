/*
 * Maps window ids to bean entries and looks one up by id.
 */
package calsator.client.configuration;

import calsator.client.domain.BeanInfo;

import java.io.Serializable;
import java.util.Map;

public class WindowConfig implements Serializable {
    private static final long serialVersionUID = -8731029977795211273L;
 
    private Map<String, BeanInfo> windows;
 
    public Map<String, BeanInfo> getWindows() {
        return windows;
    }
 
    /**
     * Returns null when no windows map is set and when the id is absent. An id mapped to null also
     * yields null.
     */
    public BeanInfo find(String id) {
        if (windows == null) {
            return null;
        }
 
        if (windows.containsKey(id)) {
            return windows.get(id);
        }
 
        return null;
    }
}
