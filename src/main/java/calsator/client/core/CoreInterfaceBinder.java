/*
 * Hands delegate objects to device-API classes named by string, through reflection in
 * BeanUtils.invokeMethod. Each delegate kind has a fixed list of target class names, a setter
 * name, and the full name of the parameter type. DAPNotice appears in both the network and config
 * lists, while DAPScreen receives only the dialog delegate. destroyAll makes the same setter calls
 * on every target, but without an argument array.
 */
package calsator.client.core;

import calsator.client.core.interfaces.IConfigDelegate;
import calsator.client.core.interfaces.IDialogDelegate;
import calsator.client.core.interfaces.INetworkDelegate;
import calsator.client.util.BeanUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CoreInterfaceBinder {
 
    private static final String NETWORK_DELEGATE = "calsator.client.core.interfaces.INetworkDelegate";
    private static final String CONFIG_DELEGATE = "calsator.client.core.interfaces.IConfigDelegate";
    private static final String DIALOG_DELEGATE = "calsator.client.core.interfaces.IDialogDelegate";
 
    private static final String METHOD_NETWORK = "setNetworkDelegate";
    private static final String METHOD_CONFIG = "setConfigDelegate";
    private static final String METHOD_DIALOG = "setDialogDelegate";
 
    private static final String NOTICE = "calsator.client.deviceapis.DAPNotice";
    private static final String SECURESTORAGE = "calsator.client.deviceapis.DAPSecureStorage";
    private static final String MONITORING = "calsator.client.deviceapis.DAPMonitoring";
    private static final String SCREEN = "calsator.client.deviceapis.DAPScreen";
 
    private static final Logger mLog = LoggerFactory.getLogger(CoreInterfaceBinder.class);
 
    /**
     * These lists are fixed: Arrays.asList cannot change size, and the singleton lists cannot
     * change at all.
     */
    private static final List<String> networkDelegateList = Arrays.asList(
            NOTICE,
            SECURESTORAGE,
            MONITORING);
 
    private static final List<String> configDelegateList = list(NOTICE);
 
    private static final List<String> dialogDelegateList = list(SCREEN);
 
    /**
     * Package-private, unlike the config and dialog setters. Each call passes the target class
     * name, the method name, a one-element list holding the parameter type's full name, and the
     * delegate as the single argument.
     */
    static void setNetworkDelegate(INetworkDelegate networkDelegate) {
        if (mLog.isTraceEnabled()) mLog.trace("setNetworkDelegate");
        for (String targetClassName : networkDelegateList) {
            BeanUtils.invokeMethod(targetClassName, METHOD_NETWORK, list(NETWORK_DELEGATE), new Object[]{networkDelegate});
        }
    }
 
    public static void setConfigDelegate(IConfigDelegate configDelegate) {
        if (mLog.isTraceEnabled()) mLog.trace("setConfigDelegate");
        for (String targetClassName : configDelegateList) {
            BeanUtils.invokeMethod(targetClassName, METHOD_CONFIG, list(CONFIG_DELEGATE), new Object[]{configDelegate});
        }
    }
 
    public static void setDialogDelegate(IDialogDelegate dialogDelegate) {
        if (mLog.isTraceEnabled()) mLog.trace("setDialogDelegate");
        for (String targetClassName : dialogDelegateList) {
            BeanUtils.invokeMethod(targetClassName, METHOD_DIALOG, list(DIALOG_DELEGATE), new Object[]{dialogDelegate});
        }
    }
 
    /**
     * Returns an immutable one-element list, used both for target lists and for parameter type
     * lists.
     */
    private static <T> List<T> list(T object) {
        return Collections.singletonList(object);
    }
 
    /**
     * Package-private. Covers the same targets in the same order as the three setters, starting
     * with the network targets.
     */
    static void destroyAll() {
        if (mLog.isTraceEnabled()) mLog.trace("destroyAll");
 
        for (String targetClassName : networkDelegateList) {
            BeanUtils.invokeMethod(targetClassName, METHOD_NETWORK, Collections.singletonList(NETWORK_DELEGATE));
        }
 
        for (String targetClassName : configDelegateList) {
            BeanUtils.invokeMethod(targetClassName, METHOD_CONFIG, Collections.singletonList(CONFIG_DELEGATE));
        }
 
        for (String targetClassName : dialogDelegateList) {
            BeanUtils.invokeMethod(targetClassName, METHOD_DIALOG, Collections.singletonList(DIALOG_DELEGATE));
        }
    }
}
