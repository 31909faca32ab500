/*
 * Holds the biz-app launcher id and a map of built-in biz-app file names that starts empty. Only
 * the launcher id has a getter.
 */
package calsator.client.configuration.child.action;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class BizAppConfig implements Serializable {
    private static final long serialVersionUID = 1390699405193158442L;
 
    private String bizAppLauncherId;
    private Map<String, String> builtInBizAppFileNames = new HashMap<>();
 
    public String getBizAppLauncherId() {
        return bizAppLauncherId;
    }
 
 
 
}
