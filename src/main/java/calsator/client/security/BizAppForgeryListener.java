/*
 * Handles a forgery report by logging the path as an error and showing the security failure alert.
 */
package calsator.client.security;

import calsator.client.core.CalsaTor;
import calsator.client.security.listener.OnForgeryListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BizAppForgeryListener implements OnForgeryListener {
    private static final Logger mLog = LoggerFactory.getLogger(BizAppForgeryListener.class);


    @Override
    public void onForgery(String path) {
        mLog.error("ERROR: Not found path " + path);
        CalsaTor.get().window().showSecurityFailAlert();
    }
}
