/*
 * Response DTO carrying a device id, two secret keys, an auth token, an event-log flag and code,
 * message and details strings; JSON fields not declared here are skipped on deserialization.
 */
package calsator.operations.common.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import calsator.client.domain.Respondable;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceLoginResponse implements Respondable, Serializable {
    private static final long serialVersionUID = 8064020020933263236L;
    
    /**
     * eventLogEnabled, code and message have getters but no setters here, and details has neither;
     * eventLogEnabled reads false when no value was filled in.
     */
    private boolean eventLogEnabled;
    private String deviceId;
    /**
     * These two keys, deviceId and authToken have setters, so code other than the deserializer can
     * replace them after the response arrives.
     */
    private String resourceSecretKey;
    private String bizAppSecretKey;
    private String authToken;
    private String code;
    private String message;
    private String details;
    public String getDeviceId() {
        return deviceId;
    }
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getResourceSecretKey() {
        return resourceSecretKey;
    }
    public void setResourceSecretKey(String resourceSecretKey) {
        this.resourceSecretKey = resourceSecretKey;
    }
    
    public String getBizAppSecretKey() {
        return bizAppSecretKey;
    }
    public void setBizAppSecretKey(String bizAppSecretKey) {
        this.bizAppSecretKey = bizAppSecretKey;
    }
    public String getAuthToken() {
        return authToken;
    }
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }
    public String getCode() {
        return code;
    }
    public String getMessage() {
        return message;
    }
    
    public boolean isEventLogEnabled() {
        return eventLogEnabled;
    }
}
