/*
 * Looks up one configuration value, as a string, by its key.
 */
package calsator.client.core.interfaces;

public interface IConfigDelegate {
    String getConfig(String key);
}
