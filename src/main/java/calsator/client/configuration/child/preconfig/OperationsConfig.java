/*
 * Operations server block from the preconfig, read by PreConfig's network helpers. All of its
 * settings come from AbstractServerConfig.
 */
package calsator.client.configuration.child.preconfig;

import calsator.client.configuration.child.AbstractServerConfig;

public class OperationsConfig extends AbstractServerConfig {
    private static final long serialVersionUID = -3090407862469781352L;
 
 
 
 
 
}
