/*
 * Web window that adds nothing to its base beyond the constructor.
 */
package calsator.client.window;

import android.content.Context;

import calsator.client.service.WindowService;

public class DefaultWebWindow extends WebWindowBase {
    public DefaultWebWindow(Context context, WindowService service) {
        super(context, service);
    }
}
