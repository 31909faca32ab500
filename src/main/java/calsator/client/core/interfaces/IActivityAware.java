/*
 * Implemented by objects that need the current Activity handed to them.
 */
package calsator.client.core.interfaces;

import android.app.Activity;

public interface IActivityAware {
    void setActivity(Activity activity);
}
