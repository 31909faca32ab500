/*
 * Holds a list of business-app versions and one launcher app taken from a JSON response, with
 * undeclared fields skipped; both stay null until set or filled.
 */
package calsator.operations.common.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import calsator.client.domain.BizAppVersion;
import calsator.client.domain.LauncherApp;
import calsator.client.domain.Respondable;

import java.io.Serializable;
import java.util.List;

/**
 * 등록할 App들의 상세정보를 가지고 있는 DTO입니다.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RetrieveBizAppInfoResponse implements Respondable, Serializable {
    private static final long serialVersionUID = -3591224009435976038L;
    
    private List<BizAppVersion> bizAppVersions;
    
    private LauncherApp launcherApp;

    public List<BizAppVersion> getBizAppVersions() {
        return bizAppVersions;
    }

    /**
     * Stores the given list itself, so the caller's later edits are visible through
     * getBizAppVersions().
     */
    public void setBizAppVersions(List<BizAppVersion> bizApps) {
        bizAppVersions = bizApps;
    }
    
    public LauncherApp getLauncherApp() {
        return launcherApp;
    }

    public void setLauncherApp(LauncherApp launcherApp) {
        this.launcherApp = launcherApp;
    }
}
