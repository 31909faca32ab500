/*
 * Holds a configuration object of type T, with a getter, a setter and its class.
 */
package calsator.client.core.interfaces;

public interface IConfiguration<T> {
    T json();
    void setJson(T json);

    Class<T> getConfigClass();
}
