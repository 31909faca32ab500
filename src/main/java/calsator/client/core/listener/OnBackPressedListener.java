/*
 * A callback with no arguments that handles a back press.
 */
package calsator.client.core.listener;

public interface OnBackPressedListener {
    void onBackPressed();
}
