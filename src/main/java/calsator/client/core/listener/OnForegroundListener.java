package calsator.client.core.listener;

/**
 * Called when the app comes back to the foreground.
 */
public interface OnForegroundListener {
    void onForeground();
}
