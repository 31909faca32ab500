/*
 * Request DTO carrying one launcher app version as a string, which stays null until
 * setLauncherAppVersion is called.
 */
package calsator.operations.common.domain;

import calsator.client.domain.Requestable;

import java.io.Serializable;

/**
 * Launcher App 요청 DTO
 * 
 */
public class RetrieveLauncherAppInfoRequest implements Requestable, Serializable{

	/**
	 * Required for java.io.Serializable
	 */
	private static final long serialVersionUID = 5967333094840620795L;
	
	private String launcherAppVersion;

	public String getLauncherAppVersion() {
		return launcherAppVersion;
	}

	public void setLauncherAppVersion(String launcherAppVersion) {
		this.launcherAppVersion = launcherAppVersion;
	}
	
}
