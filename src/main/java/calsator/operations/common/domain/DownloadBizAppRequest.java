/*
 * Request DTO naming one business app and a version as plain strings; either stays null if its
 * setter is never called, and neither is checked here.
 */
package calsator.operations.common.domain;

import calsator.client.domain.Requestable;

import java.io.Serializable;

public class DownloadBizAppRequest implements Requestable, Serializable {
    private static final long serialVersionUID = -960658176251167982L;
    private String bizAppId;
    private String bizAppVersion;
    public String getBizAppId() {
        return bizAppId;
    }
    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }
    public String getBizAppVersion() {
        return bizAppVersion;
    }
    public void setBizAppVersion(String bizAppVersion) {
        this.bizAppVersion = bizAppVersion;
    }
    
}
