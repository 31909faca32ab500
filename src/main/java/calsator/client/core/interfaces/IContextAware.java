/*
 * Implemented by objects that receive an Android Context from outside.
 */
package calsator.client.core.interfaces;

import android.content.Context;

public interface IContextAware {
    void setContext(Context context);
}
