/*
 * Handles the open_app command by launching another app from three plugin arguments, a URI scheme,
 * a display name and a group id, then answering with an empty result.
 */
package com.wellania.htccprm.plugin;

import android.app.Activity;
import android.net.Uri;

import com.wellania.htccprm.common.CommonUtils;

import calsator.client.plugin.PluginData;

/**
 *
 * <pre>
 * com.wellania.htccprm.plugin
 * DevicePlugin.java
 * 단말정보 관련 플러그인
 * </pre>
 */
public class DevicePlugin extends CustomPluginBase {
    private Activity mActivity;

    public DevicePlugin(Activity activity) {
        super(activity);
        this.mActivity = activity;
    }

    public class PluginAction {
        public static final String ACTION_OPEN_APP = "open_app";
    }

    @Override
    public void execute(String cmd, PluginData pluginData) throws Exception {
        if (cmd.equals(PluginAction.ACTION_OPEN_APP)) {
            String[] params = pluginData.getParams();
            // Only the third argument is checked, which also proves at least three exist; when it
            // fails, execute returns without setting a result or an error.
            if (validateParam(pluginData, 2)) {
                String scheme = params[0];
                String appName = params[1];
                String groupId = params[2];

                CommonUtils.openExternalApp(mActivity, Uri.parse(scheme), appName, groupId, true, true);
                sendResultData(pluginData, "");
            }
        }
    }
}
