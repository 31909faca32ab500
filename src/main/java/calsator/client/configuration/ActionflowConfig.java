/*
 * Holds two lists of bean entries, one for start-up and one for resume.
 * ConfigChecker.checkActionflow walks the start-up list in order and uses each entry's position.
 */
package calsator.client.configuration;

import calsator.client.domain.BeanInfo;

import java.io.Serializable;
import java.util.List;

public class ActionflowConfig implements Serializable {
    private static final long serialVersionUID = -2478766507728635865L;
 
 
    private List<BeanInfo> startUp;
    private List<BeanInfo> resume;
 
    public List<BeanInfo> getStartUp() {
        return startUp;
    }
 
    public List<BeanInfo> getResume() {
        return resume;
    }
}
