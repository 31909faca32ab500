/*
 * Web popup that is made full screen as soon as it is constructed.
 */
package calsator.client.window;

import android.content.Context;

import calsator.client.service.WindowService;

public class DefaultWebPopupWindow extends WebPopupWindowBase {
    public DefaultWebPopupWindow(Context context, WindowService service) {
        super(context, service);
        setFullscreen();
    }
}
