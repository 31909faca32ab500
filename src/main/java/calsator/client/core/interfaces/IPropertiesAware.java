/*
 * Implemented by objects configured with a map of named properties.
 */
package calsator.client.core.interfaces;

import java.util.Map;

public interface IPropertiesAware {
    void setProperties(final Map<String, Object> properties);
}
