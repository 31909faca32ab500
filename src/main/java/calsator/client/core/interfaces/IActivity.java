/*
 * Starts an activity for a result, with the result delivered to the given listener under
 * requestCode.
 */
package calsator.client.core.interfaces;

import android.content.Intent;

import calsator.client.core.listener.OnActivityResultListener;

public interface IActivity {
    void startActivityForResult(OnActivityResultListener onActivityResultListener, Intent intent, int requestCode);
}
