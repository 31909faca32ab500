/*
 * Creates services reflectively from their class and prepares them in a fixed order: application
 * context, activity, JSON configuration, then the service's own afterInitialization check. Any
 * step that fails yields null instead of a service. Configuration comes from a JSON file named
 * after the service class. The main configuration is the exception: it can come from a server copy
 * kept in preferences.
 */
package calsator.client.core;

import android.app.Activity;
import android.text.TextUtils;

import calsator.client.core.interfaces.IActivityAware;
import calsator.client.core.interfaces.IConfiguration;
import calsator.client.core.interfaces.IContextAware;
import calsator.client.core.interfaces.IService;
import calsator.client.util.CalsaTorUtils;
import calsator.client.util.JsonUtils;

import java.io.IOException;
import java.lang.reflect.Constructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceFactory {

    /*===========================================================================
     * PRIVATE ATTRIBUTES AND CLASSES
     *---------------------------------------------------------------------------
     */
    private static final Logger mLog = LoggerFactory.getLogger(ServiceFactory.class);

    /*===========================================================================
     * PUBLIC CONSTRUCTORS
     *---------------------------------------------------------------------------
     */
    public ServiceFactory() {
    }

    /*===========================================================================
     * PUBLIC METHODS
     *---------------------------------------------------------------------------
     */
    public static IService create(Activity activity, Class<? extends IService> clazz) {
        IService service = null;

        try {
            // Requires a public no-argument constructor; otherwise getConstructor throws and
            // create returns null.
            Constructor constructor = clazz.getConstructor();
            service = (IService) constructor.newInstance();

            // Context-aware services receive the application context, not the activity itself.
            if (service instanceof IContextAware) {
                ((IContextAware) service).setContext(activity.getApplicationContext());
            }

            if (service instanceof IActivityAware) {
                ((IActivityAware) service).setActivity(activity);
            }

            if (service instanceof IConfiguration) {
                // A failed configuration load returns null before afterInitialization runs.
                if (!loadConfig(activity, service.getClass().getSimpleName(), service)) {
                    return null;
                }
            }
            // afterInitialization runs last, and a false result discards the service.
            if (!service.afterInitialization())
                return null;
        } catch (Exception e) {
            e.printStackTrace();
            mLog.error("ERROR: while creating a service: " + e.getMessage());
            return null;
        }

        return service;
    }

    /*===========================================================================
     * PRIVATE METHODS
     *---------------------------------------------------------------------------
     */
    private static boolean loadConfig(Activity activity, String serviceClassName, IService service) {
        Object configJson = null;
        Class<?> configClass = null;

        try {
            configClass = ((IConfiguration) service).getConfigClass();
            // The name is the simple class name with a lowercase first letter and every "Service"
            // removed. ConfigurationService gives "configuration.json", and BizAppSecurityService
            // gives "bizAppSecurity.json".
            String jsonFile = String.format("%s.json", serviceClassName.substring(0, 1).toLowerCase() + serviceClassName.substring(1, serviceClassName.length()).replace("Service", ""));
            String config = null;
            if (jsonFile.equals("configuration.json")) {
                // For the main configuration, a non-empty server copy in preferences takes
                // precedence over the file.
                String serverConfigData = CalsaTor.get().preference("serverConfigData", null);
                if(TextUtils.isEmpty(serverConfigData)) {
                    config = CalsaTorUtils.readConfigFileString(activity, jsonFile);
                } else {
                    if(mLog.isDebugEnabled()) {
                        mLog.debug("== LOADED CONFIGURATION FROM SERVER ==");
                    }
                    config = serverConfigData;
                }
            } else {
                config = CalsaTorUtils.readConfigFileString(activity, jsonFile);
            }
            // A null config skips setJson but still counts as success, leaving the service without
            // configuration.
            if (config != null) {
                try {
                    configJson = JsonUtils.unmarshal(config, configClass);
                } catch (IOException e) {

                    if (mLog.isErrorEnabled()) {
                        final String errHeader = "===================================================================\nERROR JSON UNMARSHAL - (" + jsonFile + ")\n";
                        final String errFooter = errHeader + "===================================================================\n";
                        final StringBuilder errMsg = new StringBuilder()
                                .append(errFooter)
                                .append(e.getMessage() + "\n\n");

                        mLog.error(errMsg.toString());
                    }

                    // A parse error is shown to the user in an alert built with finish().
                    // Returning false then makes create return null.
                    String err = "ERROR " + jsonFile + " File\n" + e.getMessage();
                    DialogDelegate.get().alert(activity).show(Dialog.builder().finish().message(err).build());
                    return false;
                }
                ((IConfiguration) service).setJson(configJson);
            }
        } catch (IOException e) {
            // An IOException here fails the load with only a printed stack trace; nothing is shown
            // to the user.
            e.printStackTrace();
            return false;
        }

        return true;
    }

}
