/*
 * Holds the Config handed over through setJson. After initialization, it compares that config's
 * external-storage flag with the value stored in preferences on an earlier run. When the two
 * differ, it clears the built-in business apps installed flag, stores the new value and sets a
 * storage-changed marker. On the first run it only stores the value. ConfigChecker then checks the
 * config against the activity. setJson must run before afterInitialization, or initialization
 * fails with a logged error.
 */
package calsator.client.service;

import android.app.Activity;

import calsator.client.configuration.Config;
import calsator.client.core.ConfigChecker;
import calsator.client.core.CalsaTor;
import calsator.client.core.interfaces.IActivityAware;
import calsator.client.core.interfaces.IConfiguration;
import calsator.client.core.interfaces.IService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationService implements IService, IConfiguration<Config>, IActivityAware {

    private static final Logger mLog = LoggerFactory.getLogger(ConfigurationService.class);

    private Activity mActivity;
    private Config mConfig;

    @Override
    public boolean afterInitialization() {
        if (mConfig == null) {
            mLog.error("ERROR: mConfig == null");
            return false;
        } else {

            // Stored info vs current info
            // 1. External Storage
            boolean useExternalStorage = mConfig.getLauncher().getAndroid().isUseExternalStorage();

            // With no stored value yet, the else branch records the current one without marking
            // any change.
            if(CalsaTor.get().hasPreference("hsp_use_external_storage")) {
                String prevStorage = CalsaTor.get().preference("hsp_use_external_storage", "true");
                // Example: stored "true" and config false gives parseBoolean true != false, so the
                // three preferences below are rewritten.
                if(useExternalStorage != Boolean.parseBoolean(prevStorage)) {
                    // Clearing this flag happens only when the storage location flips, not on
                    // every start.
                    CalsaTor.get().setPreference("hasBuiltIndBizAppsInstalled", "false");
                    if(mLog.isInfoEnabled())
                        mLog.info("CHANGED STORAGE: before:" + prevStorage + ", current: " + useExternalStorage);
                    // Concatenation stores "true" or "false", which parseBoolean reads back on the
                    // next run.
                    CalsaTor.get().setPreference("hsp_use_external_storage", "" + useExternalStorage);
                    CalsaTor.get().setPreference("hsp_changed_storage", "1");
                }
            } else {
                CalsaTor.get().setPreference("hsp_use_external_storage", "" + useExternalStorage);
            }

            // Runs only when a config exists, after the storage comparison, whether or not the
            // storage changed.
            ConfigChecker.checkConfig(mActivity, "Error configuration.json", mConfig);
        }

        return true;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public Class<Config> getConfigClass() {
        return Config.class;
    }

    @Override
    public void setJson(Config json) {
        mConfig = json;
    }

    @Override
    public Config json() {
        return mConfig;
    }

    @Override
    public void setActivity(Activity activity) {
        mActivity = activity;
    }
}
