package calsator.client.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * One configured bean (an action, a plugin or a window): its name, its class and the properties
 * handed to it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class BeanInfo implements Serializable {

    private static final long serialVersionUID = 2419402370236171503L;

    private String name;
    private String className;
    private Map<String, Object> properties = new HashMap<>();

    public Map<String, Object> getProperties() {
        if (properties == null) {
            properties = new HashMap<>();
        }
        return properties;
    }
}
