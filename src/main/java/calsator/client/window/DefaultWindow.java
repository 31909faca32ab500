/*
 * Plain window whose content is the default window layout.
 */
package calsator.client.window;

import android.content.Context;

import calsator.android.core.R;
import calsator.client.service.WindowService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultWindow extends WindowBase {
    private static final Logger mLog = LoggerFactory.getLogger(DefaultWindow.class);

    public DefaultWindow(Context context, WindowService service) {
        super(context, service);
        // Passing this as the root attaches the inflated layout directly as a child of the window.
        inflate(getContext(), R.layout.default_window_layout, this);
    }
}
