/*
 * One step of an action flow: execute runs it, and onDestroy releases it.
 */
package calsator.client.core.interfaces;

public interface IActionController {
    void execute();

    void onDestroy();
}
