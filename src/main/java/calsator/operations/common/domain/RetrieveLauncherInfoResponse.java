/*
 * Response holding the launcher version, a launcher link and a forced-update flag, all as strings,
 * with undeclared JSON fields skipped.
 */
package calsator.operations.common.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import calsator.client.domain.Respondable;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RetrieveLauncherInfoResponse implements Respondable, Serializable {
	private static final long serialVersionUID = -8692827051543264347L;
	
	/**
	 * A string here, unlike the int flag in RetrieveLauncherAppInfoResponse;
	 * RetrieveCheckUpdateResponse counts it as forced only when it is exactly "1", so "true" or "
	 * 1" do not count.
	 */
	private String forcedUpdate;
	private String launcherVersion;
	private String launcherLink;
	public String getForcedUpdate() {
		return forcedUpdate;
	}
	public void setForcedUpdate(String forcedUpdate) {
		this.forcedUpdate = forcedUpdate;
	}
	public String getLauncherVersion() {
		return launcherVersion;
	}
	public void setLauncherVersion(String launcherVersion) {
		this.launcherVersion = launcherVersion;
	}
	public String getLauncherLink() {
		return launcherLink;
	}
	public void setLauncherLink(String launcherLink) {
		this.launcherLink = launcherLink;
	}
}
