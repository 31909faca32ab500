/*
 * Service lifecycle: a step run after initialization that returns a boolean, and onDestroy for
 * teardown.
 */
package calsator.client.core.interfaces;

public interface IService {
    boolean afterInitialization();
    void onDestroy();
}
