/*
 * Request that adds to the launcher-info request the stored launcher app version and, when the
 * target is not the operations component, the app's package name; null fields are left out of the
 * JSON.
 */
package calsator.operations.common.domain;

import com.fasterxml.jackson.annotation.JsonInclude;

import calsator.client.Constants;
import calsator.client.core.CalsaTor;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class RetrieveCheckUpdateRequest extends RetrieveLauncherInfoRequest {
	private static final long serialVersionUID = -8689173021739787190L;
	public int launcherAppVersion;
	
	public String externalAppId;
	
	/**
	 * The superclass constructor runs first and already sets deviceOs, deviceType and
	 * launcherVersion. launcherAppVersion falls back to 0 when the preference will not parse as an
	 * int, e.g. null or "1.2". For other targets launcherVersion keeps the superclass value.
	 */
	public RetrieveCheckUpdateRequest(String toComponent) {
		deviceOs = Constants.DEVICE_OS_ANDROID;
		deviceType = CalsaTor.get().preConfig().json().getTargetDeviceType();
		try {
			launcherAppVersion = Integer.parseInt(CalsaTor.get().preference("launcherAppVersion"));
		} catch ( Exception e ) {
			launcherAppVersion = 0;
		}
		
		if(Constants.TARGET_NAME_OPERATIONS.equals(toComponent)) {
			launcherVersion = CalsaTor.get().variable(CalsaTor.ENV_LAUNCHER_VERSION_NAME);
		} else {
			externalAppId = CalsaTor.get().context().getPackageName();
		}
	}

}
