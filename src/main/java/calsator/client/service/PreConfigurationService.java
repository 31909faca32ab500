/*
 * Holds the PreConfig set through setJson and checks it with ConfigChecker at that moment, using
 * whatever activity is set then. afterInitialization only verifies that a config was set, logging
 * an error and failing otherwise.
 */
package calsator.client.service;

import android.app.Activity;

import calsator.client.configuration.PreConfig;
import calsator.client.core.ConfigChecker;
import calsator.client.core.interfaces.IActivityAware;
import calsator.client.core.interfaces.IConfiguration;
import calsator.client.core.interfaces.IService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreConfigurationService implements IService, IConfiguration<PreConfig>, IActivityAware {

    private static final Logger mLog = LoggerFactory.getLogger(PreConfigurationService.class);

    private Activity mActivity;
    private PreConfig mPreConfig;

    @Override
    public boolean afterInitialization() {
        if (mPreConfig == null) {
            mLog.error("ERROR: mPreConfiguration == null");
            return false;
        }

        return true;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public Class<PreConfig> getConfigClass() {
        return PreConfig.class;
    }

    @Override
    public void setJson(PreConfig json) {
        mPreConfig = json;
        // The check runs at set time rather than in afterInitialization, so mActivity must already
        // be set when setJson is called.
        ConfigChecker.checkPreConfiguration(mActivity, json);
    }

    @Override
    public PreConfig json() {
        return mPreConfig;
    }

    @Override
    public void setActivity(Activity activity) {
        mActivity = activity;
    }
}
