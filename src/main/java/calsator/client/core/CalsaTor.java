package calsator.client.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import calsator.client.configuration.Config;
import calsator.client.configuration.child.config.ServiceTargetConfig;
import calsator.client.configuration.child.preconfig.OperationsConfig;
import calsator.client.core.interfaces.ILifeCycle;
import calsator.client.core.interfaces.IService;
import calsator.client.core.listener.OnForegroundListener;
import calsator.client.service.ActionflowService;
import calsator.client.service.AuthenticationService;
import calsator.client.service.BizAppResourceService;
import calsator.client.service.BizAppSecurityService;
import calsator.client.service.ConfigurationService;
import calsator.client.service.EncryptionService;
import calsator.client.service.NetworkStatusService;
import calsator.client.service.PluginService;
import calsator.client.service.PreConfigurationService;
import calsator.client.service.WindowService;
import calsator.client.util.PreferencesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A core class of HONE Mobile.
 *
 */
public final class CalsaTor extends ILifeCycle {
    /**
     * Launcher Application ID
     */
    public static final String ENV_LAUNCHER_APP_ID = "launcherAppId";

    /**
     * Download directory environment key
     */
    public static final String ENV_DOWNLOAD_DIR = "download_dir";

    /**
     * Device ID
     *
     * @deprecated
     */
    @Deprecated
    public static final String ENV_DEVICE_ID = "deviceId";

    /**
     * Android ID
     */
    public static final String ENV_ANDROID_ID = "androidId";

    /**
     * Operating System version
     */
    public static final String ENV_OS_VERSION = "osVersion";

    /**
     * Platform device type
     */
    public static final String ENV_DEVICE_TYPE = "deviceType";

    /**
     * Current locale
     */
    public static final String ENV_LOCALE = "locale";

    /**
     * Mac address
     */
    public static final String ENV_MAC_ADDRESS = "macAddress";

    /**
     * Launcher's version name
     */
    public static final String ENV_LAUNCHER_VERSION_NAME = "launcherVersionName";

    /**
     * Launcher's version code
     */
    public static final String ENV_LAUNCHER_VERSION_CODE = "launcherVersionCode";

    /**
     * Launcher application's version
     */
    public static final String ENV_LAUNCHER_APP_VERSION = "launcherAppVersion";

    /**
     * Device model name.
     */
    public static final String ENV_DEVICE_MODEL = "deviceModel";

    /**
     * Logger.
     */
    private static final Logger mLog = LoggerFactory.getLogger(CalsaTor.class);

    /**
     * CalsaTor instance.
     */
    private static CalsaTor mInst;

    /**
     * A context of application.
     */
    private Context mContext;

    /**
     * CalsaTorInfo instance.
     */
    private CalsaTorInfo mInfo;

    /**
     * A map of services.
     */
    private Map<String, IService> mServices;

    /**
     * The resume listener of CalsaTor.
     */
    private OnForegroundListener mResumeListener;

    /**
     * A number of activities.
     */
    private int mActivityCount;

    /**
     * Default constructor of CalsaTor.
     */
    private CalsaTor() {
        // The map is created here and again in preInit(), because destroy() sets it to null.
        mServices = new HashMap<String, IService>();
        mActivityCount = 0;
    }

    /**
     * Gets an instance of HNE-Mobile.
     *
     * @return mInst
     */
    public static CalsaTor get() {
        /*
         * If the singleton instance doesn't created, create an instance.
         */
        if (mInst == null) {
            // The single instance lives for the whole process. destroy() clears its state but
            // keeps the object.
            mInst = new CalsaTor();
        }

        return mInst;
    }

    /**
     * Sets an Application instance and display the detail information of 'HNE
     * Smart Platform'.
     *
     * @param application Application instance
     */
    public void setContext(Application application) {
        /*
         * Set a context of CalsaTor.
         */
        mContext = application.getApplicationContext();

        /*
         * Register LifeCycle to get the information of app visibility.
         */
        application.registerActivityLifecycleCallbacks(this);

        // Call setContext() once, before anything else. Preferences, the dialog resource texts and
        // mInfo's config all use mContext. Each extra call registers the lifecycle callbacks
        // again, which would double the activity count.
        this.showVersionInfo();
    }

    /**
     * Shows the version information.
     */
    private void showVersionInfo() {
        StringBuilder builder = new StringBuilder();

        builder.append("\n");
        builder.append("==========================\n");
        builder.append("HONE SMART PLATFORM 3.2.5_HSP_HTMC.3\n");
        builder.append("==========================\n");
        builder.append("MANUFACTURER : " + Build.MANUFACTURER + "\n");
        builder.append("MODEL        : " + Build.MODEL + "\n");
        builder.append("VERSION      : " + Build.VERSION.SDK_INT + "\n");
        builder.append("==========================\n");

        Log.d("[HSP]", builder.toString());
    }

    /**
     * Gets a context of current Application.
     *
     * @return context
     */
    public Context context() {
        return mContext;
    }

    /**
     * Pre-initialize the HNEMobile class with the activity.
     *
     * @param activity
     * @return 'true' if there is no problem.
     */
    public boolean preInit(Activity activity) {
        /*
         * If CalsaTorInfo is null, create a new instance.
         */
        if (mInfo == null) {
            mInfo = new CalsaTorInfo();
        }

        /*
         * If mServices is null, create a new instance.
         */
        if (mServices == null) {
            mServices = new HashMap<String, IService>();
        }

        // The two batches are created in order. If the first batch fails, the second is never
        // created, and services built before the failure stay in the map.
        List<Class<? extends IService>> configServices = new ArrayList<Class<? extends IService>>();
        List<Class<? extends IService>> baseServices = new ArrayList<Class<? extends IService>>();

        configServices.add(PreConfigurationService.class);
        configServices.add(ConfigurationService.class);

        /*
         * Create the configuration services.
         */
        boolean result = createServices(activity, configServices);
        if (!result) {
            mLog.error("ERROR: createServices 1");
            return false;
        }

        /*
         * Create the resource, network, authentication and security services.
         */
        baseServices.add(BizAppResourceService.class);
        baseServices.add(NetworkStatusService.class);
        baseServices.add(AuthenticationService.class);
        baseServices.add(BizAppSecurityService.class);

        result = createServices(activity, baseServices);
        if (!result) {
            mLog.error("ERROR: createServices 2");
            return false;
        }

        /*
         * Set configurations to CalsaTorInfo.
         */
        PreConfigurationService preConfig = preConfig();
        // Without a pre-configuration service, mInfo keeps no config, and opConfig() cannot be
        // used.
        if (preConfig != null) {
            mInfo.setConfig(mContext, preConfig.json());
        }

        return true;
    }

    /**
     * Post-initialize the HNEMobile class with the activity.
     *
     * @param activity activity to initiate services.
     * @return 'true' if there is no problem.
     */
    public boolean postInit(Activity activity) {
        List<Class<? extends IService>> services = new ArrayList<Class<? extends IService>>();

        services.add(WindowService.class);
        services.add(PluginService.class);
        services.add(EncryptionService.class);
        services.add(ActionflowService.class);

        /*
         * Create the window, plugin, encryption and actionflow services.
         */
        boolean result = createServices(activity, services);
        if (!result) {
            mLog.error("ERROR: createServices <3>");
            return false;
        }

        // setAttribute() does nothing when preInit() has not created mInfo, so the
        // services-initialized flag is lost in that case.
        setAttribute("hasServicesInitialized", true);

        // startup=true marks this run as the startup actionflow. onActivityStarted() reacts to a
        // flag named for it.
        executeAction(activity, true);

        return true;
    }

    /**
     * Destroys the singleton instance of CalsaTor.
     */
    public void destroy() {
        // Clearing mInfo first makes attribute(), variable() and setAttribute() return null or do
        // nothing from now on.
        mInfo = null;

        if (mServices == null) {
            return;
        }

        for (String key : mServices.keySet()) {
            mServices.get(key).onDestroy();
        }

        mServices.clear();
        // preInit() builds a new map. Until it runs, the service getters must not be called,
        // because service() reads this map.
        mServices = null;

        mResumeListener = null;
    }

    /**
     * Create services.
     *
     * @param activity
     * @param services services to start
     * @return 'true' if there is no problem.
     */
    private boolean createServices(Activity activity,
            List<Class<? extends IService>> services) {

        for (Class<? extends IService> service : services) {
            IService serviceBean = ServiceFactory.create(activity, service);
            if (serviceBean == null) {
                return false;
            }

            // The key is the simple name of the runtime class of the created object. service()
            // looks up by the simple name of the requested class. A subclass with another simple
            // name would therefore not be found, and two classes with the same simple name replace
            // each other.
            mServices.put(serviceBean.getClass().getSimpleName(), serviceBean);
        }

        return true;
    }

    /**
     * Gets the service with the given class name.
     *
     * @param service class object (.class)
     * @return service service object
     * @param <T> the type of the service.
     */
    @SuppressWarnings("unchecked")
    private <T extends IService> T service(Class<?> service) {
        IService serviceBean = mServices.get(service.getSimpleName());
        if (serviceBean != null) {
            // The cast is unchecked. A mismatch between T and the stored service shows up as a
            // ClassCastException at the caller.
            return (T) serviceBean;
        }

        return null;
    }

    /**
     * Gets the attribute of which the key is equals to the given string.
     *
     * @param key key
     * @return attribute object
     */
    public Object attribute(String key) {
        if (mInfo == null) {
            return null;
        }

        return mInfo.attribute(key);
    }

    /**
     * Sets the given value to the attribute as the given key.
     *
     * @param key   key
     * @param value value
     */
    public void setAttribute(String key, Object value) {
        if (mInfo == null) {
            return;
        }

        mInfo.addAttribute(key, value);
    }

    /**
     * Gets the variable environment of which the key is equals to the given
     * string.
     *
     * @param key key
     * @return variable value
     */
    public String variable(String key) {
        if (mInfo == null) {
            return null;
        }

        return mInfo.variable(key);
    }

    /**
     * Gets launcher application id.
     *
     * @return launcher application id.
     */
    public String launcherAppId() {
        return mInfo.variable(ENV_LAUNCHER_APP_ID);
    }

    /**
     * Gets value of preference. After that we can retrieve preference value by key.
     *
     * @param key name of desired preference
     * @return value for desired preference
     */
    public String preference(String key) {
        // Returns null when the key is absent. DialogDelegate relies on that null to mean "use the
        // built-in dialog".
        return PreferencesUtils.getPreference(mContext, key, null);
    }

    /**
     * Gets value of preference. After that we can retrieve preference value by key.
     *
     * @param key name of desired preference
     * @param defValue value for the preference
     * @return value for desired preference
     */
    public String preference(String key, String defValue) {
        return PreferencesUtils.getPreference(mContext, key, defValue);
    }

    /**
     * Sets preference with the given value using the key.
     *
     * @param key the name of the preference to modify
     * @param value the new value for the preference
     */
    public void setPreference(String key, String value) {
        PreferencesUtils.setPreference(mContext, key, value);
    }

    /**
     * Determine if a key exists in the preference.
     *
     * @param key the key to be checked
     * @return preference key exist or not
     */
    public boolean hasPreference(String key) {
        return PreferencesUtils.hasPreferenceKey(mContext, key);
    }

    /**
     * Removes preference by key.
     *
     * @param key the name of the preference to remove
     */
    public void removePreference(String key) {
        PreferencesUtils.removePreference(mContext, key);
    }

    /**
     * Gets the launcher business application identifier.
     *
     * @return preference value
     */
    public String launcherBizAppId() {
        // Unlike preference(key), this returns "" rather than null when the key is absent.
        return PreferencesUtils.getPreference(mContext, "launcherBizAppId", "");
    }

    /**
     * Sets launcher business application identifier.
     *
     * @param appId
     */
    public void setLauncherBizAppId(String appId) {
        PreferencesUtils.setPreference(mContext, "launcherBizAppId", appId);
    }

    /**
     * Gets the hub configuration which has the given type.
     *
     * @param type the key of configuration
     * @return service target config instance
     */
    public ServiceTargetConfig hubConfig(String type) {
        return config().json().getServiceTargets().get(type);
    }

    /**
     * Gets the operations configuration.
     *
     * @return operations config instance
     */
    public OperationsConfig opConfig() {
        return preConfig().json().getOperations();
    }

    /**
     * Sets configuration instance to Config Service.
     *
     * @param config config Object
     */
    public void setConfiguration(Config config) {
        ConfigurationService service = this.config();
        if (service == null) {
            mLog.error("ERROR: service == null");
            return;
        }

        service.setJson(config);
    }

    /**
     * Executes actionflow.
     *
     * @param activity activity
     * @param startup  startup
     */
    public void executeAction(Activity activity, boolean startup) {
        ActionflowService actionflow = this.actionflow();
        if (actionflow == null) {
            mLog.error("ERROR: actionflow == null");
            return;
        }

        actionflow.execute(activity, startup);
    }

    /**
     * Gets the pre-configuration service instance.
     *
     * @return PreConfigurationService instance
     */
    public PreConfigurationService preConfig() {
        return service(PreConfigurationService.class);
    }

    /**
     * Gets the configuration service instance.
     *
     * @return ConfigurationService instance
     */
    public ConfigurationService config() {
        return service(ConfigurationService.class);
    }

    /**
     * Gets NetworkStatusService instance which has network status.
     *
     * @return NetworkStatusService instance
     */
    public NetworkStatusService network() {
        return service(NetworkStatusService.class);
    }

    /**
     * Gets EncryptionService.
     *
     * @return encryption service instance
     */
    public EncryptionService encryption() {
        return service(EncryptionService.class);
    }

    /**
     * Gets WindowService instance.
     *
     * @return WindowService instance
     */
    public WindowService window() {
        return service(WindowService.class);
    }

    /**
     * Gets PluginService instance.
     *
     * @return PluginService instance
     */
    public PluginService plugin() {
        return service(PluginService.class);
    }

    /**
     * Gets BizAppResourceService instance.
     *
     * @return BizAppResourceService instance
     */
    public BizAppResourceService resource() {
        return service(BizAppResourceService.class);
    }

    /**
     * Gets ActionflowService instance.
     *
     * @return ActionflowService instance
     */
    public ActionflowService actionflow() {
        return service(ActionflowService.class);
    }

    /**
     * Gets AuthenticationService instance.
     *
     * @return AuthenticationService instance
     */
    public AuthenticationService auth() {
        return service(AuthenticationService.class);
    }

    /**
     * Gets BizAppSecurityService instance.
     *
     * @return BizAppSecurityService instance
     */
    public BizAppSecurityService security() {
        return service(BizAppSecurityService.class);
    }

    /**
     * Set an {@link OnForegroundListener} listener instance.
     *
     * @param listener listener instance
     */
    public void setOnForegroundListener(OnForegroundListener listener) {
        mResumeListener = listener;
    }

    /**
     * When the app comes to the foreground after the startup actionflow has executed,
     * runs the foreground listener.
     * (This will run in life cycle of application.)
     */
    @Override
    public void onActivityStarted(Activity activity) {
        // mActivityCount is started activities minus stopped ones. A count of 0 means no activity
        // was visible, so the foreground listener runs only on the step from 0 to 1. It also waits
        // until the startup actionflow flag is set, so the first launch does not trigger it.
        Boolean resumable = (Boolean) attribute("hasStartupActionflowExecuted");
        if (mActivityCount == 0 && (resumable != null && resumable)) {
            if (mResumeListener != null) {
                mResumeListener.onForeground();
            }
        }

        mActivityCount += 1;
    }

    /**
     * The callback menthod of lifecyle.
     *
     * @param activity activity instance
     */
    @Override
    public void onActivityStopped(Activity activity) {
        // The count is kept at or above 0. A stop without a matching start would otherwise push it
        // negative, and the next return to the foreground would then be missed.
        if (mActivityCount > 0) {
            mActivityCount -= 1;
        }
    }

}
