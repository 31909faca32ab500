/*
 * Response with a launcher app version string and an int forced-update flag;
 * RetrieveCheckUpdateResponse treats the flag as forced only when it equals 1. Neither field has a
 * setter.
 */
package calsator.operations.common.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import calsator.client.domain.Respondable;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RetrieveLauncherAppInfoResponse implements Respondable, Serializable {

	private static final long serialVersionUID = -8692827051543264347L;
	
	private String launcherAppVersion;
	private int forcedUpdate;
	
	public String getLauncherAppVersion() {
		return launcherAppVersion;
	}
	public int getForcedUpdate() {
		return forcedUpdate;
	}

}
