/*
 * Maps a plugin key to its bean entry. The field has no initializer, so the map stays null unless
 * something assigns it.
 */
package calsator.client.configuration;

import calsator.client.domain.BeanInfo;

import java.io.Serializable;
import java.util.Map;

public class PluginConfig implements Serializable {
    private static final long serialVersionUID = -727012625652846945L;
 
    private Map<String, BeanInfo> plugins;
 
    public Map<String, BeanInfo> getPlugins() {
        return plugins;
    }
}
