/*
 * Validates the loaded configuration against the classpath and against itself, showing an alert
 * dialog for the first problem and then stopping. checkPreConfiguration loads the provider
 * classes, checkConfig checks required blocks and provider references, window loads each window
 * class, and checkActionflow checks the start-up order. checkConfig stores the biz-app security
 * flag in a static field that checkActionflow reads, so checkConfig must run first for that rule
 * to apply. Only checkConfig returns a result; the other checks report failure through the dialog
 * alone.
 */
package calsator.client.core;

import android.app.Activity;
import android.text.TextUtils;

import calsator.android.core.R;
import calsator.client.configuration.ActionflowConfig;
import calsator.client.configuration.Config;
import calsator.client.configuration.PreConfig;
import calsator.client.configuration.WindowConfig;
import calsator.client.configuration.child.config.EncryptionConfig;
import calsator.client.configuration.child.config.ServiceTargetConfig;
import calsator.client.configuration.child.preconfig.EncryptionProviderConfig;
import calsator.client.configuration.child.preconfig.KeyProviderConfig;
import calsator.client.domain.BeanInfo;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigChecker {
 
    /**
     * Compared by exact class name, separately from the case-insensitive id checks in
     * checkActionflow.
     */
    private static final String LOGIN_ACTION = "calsator.client.actionflow.action.RequestLoginAction";
 
    private static final Logger mLog = LoggerFactory.getLogger(ConfigChecker.class);
 
    /**
     * After starting false, both flags are only ever assigned true, so once set they stay set for
     * as long as the class is loaded.
     */
    private static boolean mBizAppSecurity = false;
    private static boolean mActionFlow = false;
 
    /**
     * Class.forName loads and initializes the class. A missing class shows a dialog naming it. Any
     * other Exception, including the NullPointerException from a null name, is only logged. Errors
     * such as ExceptionInInitializerError are not caught and propagate to the caller.
     */
    private static boolean findClass(Activity activity, String title, String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            String message = String.format(string(activity, R.string.config_not_found_class), className);
            alert(activity, Dialog.builder().title(title).message(message));
        } catch (Exception e) {
            mLog.error("ERROR: " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }
 
    private static void alert(Activity activity, Dialog.Builder builder) {
        // Finishes and builds the dialog, then shows it for this activity through
        // DialogDelegate.get().
        DialogDelegate.get().alert(activity).show(builder.finish().build());
    }
 
    private static String string(Activity activity, int resid) {
        return activity.getString(resid);
    }
 
 
    // check preConfiguration.json
    public static void checkPreConfiguration(Activity activity, PreConfig preConfig) {
 
        // An error arises when compression is enabled but a request or response name is missing.
        // When compression is disabled, the names are not checked. The operations block and its
        // compression block must be non-null.
        if (preConfig.isEnabledNetworkCompress() &&
            // if no data, error!!
            !preConfig.hasNetworkCompress()) {
            alert(activity, Dialog.builder().title("Error preConfiguration.json").message(R.string.config_invalid_networkcompress));
            return;
        }
 
 
        // check secure
        Map<String, EncryptionProviderConfig> encryptionProviders = preConfig.getEncryptionProviders();
        // Each provider class must load. Iteration follows the map's order, so when several
        // classes are missing only the first one met is reported.
        for (String name : encryptionProviders.keySet()) {
            EncryptionProviderConfig provider = encryptionProviders.get(name);
            if (!findClass(activity, "Error preConfiguration.json", provider.getClassName())) {
                return;
            }
        }
 
        // Key providers are checked only after every encryption provider class has loaded.
        Map<String, KeyProviderConfig> keyProviders = preConfig.getKeyProviders();
        for (String name : keyProviders.keySet()) {
            KeyProviderConfig provider = keyProviders.get(name);
            if (!findClass(activity, "Error preConfiguration.json", provider.getClassName())) {
                return;
            }
        }
    }
 
    /**
     * Both provider names must be non-empty and declared in the preConfig held by
     * CalsaTor.get(), not one passed in. Only the first failing name is reported.
     */
    private static boolean checkProvider(Activity activity, String title, EncryptionConfig encryptionConfig, String name) {
 
        // A missing block is reported with the no-data message under the caller's label, for
        // example bizAppEncryption.
        if (encryptionConfig == null) {
            invalidConfig(activity, title, name);
            return false;
        }
 
        String encryptionProviderName = encryptionConfig.getEncryptionProviderName();
        String keyProviderName = encryptionConfig.getKeyProviderName();
 
        // The name argument only labels the message; it is formatted together with the field at
        // fault.
        if (TextUtils.isEmpty(encryptionProviderName) || !hasEncryptionProvider(encryptionProviderName)) {
            String message = String.format(string(activity, R.string.config_invalid_data_in_configuration), name, "encryptionProvider");
            alert(activity, Dialog.builder().title(title).message(message));
            return false;
        }
 
        if (TextUtils.isEmpty(keyProviderName) || !hasKeyProvider(keyProviderName)) {
            String message = String.format(string(activity, R.string.config_invalid_data_in_configuration), name, "keyProvider");
            alert(activity, Dialog.builder().title(title).message(message));
            return false;
        }
 
        return true;
    }
 
    private static boolean hasEncryptionProvider(String name) {
        // Reads the preconfig through CalsaTor.get(), so the preconfig must be loaded before
        // checkConfig runs.
        Map<String, EncryptionProviderConfig> encryptionProviders = CalsaTor.get().preConfig().json().getEncryptionProviders();
        return encryptionProviders != null && encryptionProviders.containsKey(name);
    }
 
    private static boolean hasKeyProvider(String name) {
        Map<String, KeyProviderConfig> keyProviders = CalsaTor.get().preConfig().json().getKeyProviders();
        return keyProviders != null && keyProviders.containsKey(name);
    }
 
    /**
     * Returns false with a dialog at the first failure. The checks run in this order: config,
     * serviceTargets, each target's networkEncryption, launcher, bizAppSecurity, then the biz-app
     * and resource encryption providers.
     */
    public static boolean checkConfig(Activity activity, String title, Config config) {
        if (config == null) {
            invalidConfig(activity, title, "config");
            return false;
        }
 
        Map<String, ServiceTargetConfig> serviceTargets = config.getServiceTargets();
 
        if (serviceTargets == null) {
            invalidConfig(activity, title, "serviceTargets");
            return false;
        }
 
        // Every target needs a networkEncryption block even when encryption is disabled. Providers
        // are checked only for enabled blocks. A null target value throws NullPointerException.
        for (String targetId : serviceTargets.keySet()) {
            ServiceTargetConfig serviceTarget = serviceTargets.get(targetId);
 
            EncryptionConfig networkEncryption = serviceTarget.getNetworkEncryption();
            if (networkEncryption == null) {
                invalidConfig(activity, title, "networkEncryption");
                return false;
            }
 
            if (networkEncryption.isEnabled() && !checkProvider(activity, title, networkEncryption, "networkEncryption")) {
                return false;
            }
        }
 
        if (config.getLauncher() == null) {
            invalidConfig(activity, title, "launcher");
            return false;
        }
 
        if (config.getBizAppSecurity() == null) {
            invalidConfig(activity, title, "bizAppSecurity");
            return false;
        }
 
        // Unlike target encryption, these two blocks must name valid providers whether or not they
        // are enabled.
        if (!checkProvider(activity, title, config.getBizAppEncryption(), "bizAppEncryption")) {
            return false;
        }
 
        if (!checkProvider(activity, title, config.getResourceEncryption(), "resourceEncryption")) {
            return false;
        }
 
        // Reached only when every check has passed, so bizAppSecurity is known to be non-null
        // here.
        if (config.isEnabledBizAppSecurity()) {
            mBizAppSecurity = true;
        }
 
        return true;
    }
 
    private static void invalidConfig(Activity activity, String title, String name) {
        // Formats the no-data message with the name of the missing item.
        String message = String.format(string(activity, R.string.config_no_data_in_configuration), name);
        alert(activity, Dialog.builder().title(title).message(message));
    }
 
    /**
     * Needs a non-null windows map, unlike WindowConfig.find. Stops at the first window class that
     * fails to load.
     */
    public static void window(Activity activity, WindowConfig config) {
        Map<String, BeanInfo> windows = config.getWindows();
 
        for (String windowId : windows.keySet()) {
            BeanInfo beanInfo = windows.get(windowId);
            if (!findClass(activity, "Error window.json", beanInfo.getClassName())) {
                return;
            }
        }
    }
 
    // ACTION
    public static void checkActionflow(Activity activity, ActionflowConfig actionflow) {
        // Indexes are 1-based positions in the start-up list, and 0 means the action was not seen.
        // When an id repeats, its last position is kept.
        boolean actionRequestLogin = false;
        int sequence = 0;
        int actionRequestLoginIndex = 0;
        int actionUpdateBizAppIndex = 0;
        int actionVerifyBizAppIndex = 0;
        // Only the start-up list is examined here; a null list throws NullPointerException.
        for (BeanInfo startUp : actionflow.getStartUp()) {
            String id = startUp.getName();
            String targetClass = startUp.getClassName();
            sequence++;
            // The class is loaded before the id is classified, so a missing class ends the check
            // with a dialog and leaves mActionFlow unchanged. A null name throws
            // NullPointerException, which this block does not catch.
            try {
                Class.forName(targetClass);
                if (id.equalsIgnoreCase("requestLoginAction")) {
                    actionRequestLoginIndex = sequence;
                } else if (id.equalsIgnoreCase("updateBizAppAction")) {
                    actionUpdateBizAppIndex = sequence;
                } else if (id.equalsIgnoreCase("verifyBizAppAction")) {
                    actionVerifyBizAppIndex = sequence;
                }
            }  catch (ClassNotFoundException e) {
                String message = string(activity, R.string.config_not_found_class);
                alert(activity, Dialog.builder().title("Error actionflow.json").message(String.format(message, targetClass)));
                return;
            }
 
            if (LOGIN_ACTION.equals(targetClass)) {
                actionRequestLogin = true;
            }
        }
 
        // A missing login action is only logged; it neither blocks the check nor shows a dialog.
        if (!actionRequestLogin) {
            mLog.error("\n==========\nERROR: 로그인 액션은 필수 항목입니다. = 'calsator.client.actionflow.action.RequestLoginAction\n==========");
        }
 
        // When both actions are present, the login action must come before the update action. For
        // example, login at 3 and update at 2 gives 3 > 2 and an alert.
        if (actionRequestLoginIndex > 0 && actionUpdateBizAppIndex > 0 && actionRequestLoginIndex > actionUpdateBizAppIndex) {
            alert(activity, Dialog.builder().title("Error actionflow.json").message(R.string.config_call_updatebizapp_before_requestlogin));
            return;
        }
        // When checkConfig has recorded biz-app security, a verify action is required.
        if (mBizAppSecurity) {
            if (actionVerifyBizAppIndex == 0) {
                alert(activity, Dialog.builder().title("Error actionflow.json").message(R.string.config_add_verifybizapp_after_updatebizapp));
                return;
            }
        }
        // With security on, the update action must also not follow the verify action. For example,
        // update at 4 and verify at 2 fails.
        if (mBizAppSecurity && actionUpdateBizAppIndex > 0 && actionVerifyBizAppIndex > 0 && actionUpdateBizAppIndex > actionVerifyBizAppIndex) {
            alert(activity, Dialog.builder().title("Error actionflow.json").message(R.string.config_add_verifybizapp_after_updatebizapp));
            return;
        }
 
        // Set only when every rule above has passed.
        mActionFlow = true;
    }
 
    public static boolean isActionFlow() {
        return mActionFlow;
    }
 
}
