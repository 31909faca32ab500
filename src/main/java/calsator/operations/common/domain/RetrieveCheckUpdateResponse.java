/*
 * Response pairing launcher-app info with launcher-version info; isForcedUpdate() merges their
 * force flags.
 */
package calsator.operations.common.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import calsator.client.domain.Respondable;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RetrieveCheckUpdateResponse implements Respondable, Serializable {
	private static final long serialVersionUID = 7733088918765370123L;
	
	public RetrieveLauncherAppInfoResponse launcherApp;
	public RetrieveLauncherInfoResponse launcherVersion;
	
	/**
	 * True if either part asks for it: launcherApp when its int flag is 1, launcherVersion when
	 * its string flag is exactly "1". A null part throws inside its own try and counts as false,
	 * so launcherApp null with launcherVersion "1" still gives true.
	 */
	public boolean isForcedUpdate() {
		boolean resultLauncherApp = false;
		boolean resultLauncherVersion = false;
		
		try {
			if ( 1 == launcherApp.getForcedUpdate() ) {
				resultLauncherApp = true;
			}
		} catch (Exception e) {
			resultLauncherApp = false;
		}
		
		try {
			if ( "1".equals(launcherVersion.getForcedUpdate()) ) {
				resultLauncherVersion = true;
			}
		} catch (Exception e) {
			resultLauncherVersion = false;
		}
		
		return resultLauncherApp | resultLauncherVersion;
	}
}
