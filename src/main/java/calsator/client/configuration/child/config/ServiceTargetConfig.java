/*
 * One service target, keyed by target id in Config. All of its settings come from
 * AbstractServerConfig.
 */
package calsator.client.configuration.child.config;

import calsator.client.configuration.child.AbstractServerConfig;

public class ServiceTargetConfig extends AbstractServerConfig {
    private static final long serialVersionUID = -4378180015035603366L;
 
 
 
 
 
}
