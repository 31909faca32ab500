/*
 * Receives the request code, result code and Intent data of an activity started for a result.
 */
package calsator.client.core.listener;

import android.content.Intent;

public interface OnActivityResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
