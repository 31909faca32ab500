package calsator.operations.common.domain;

import calsator.client.core.CalsaTor;
import calsator.client.domain.Requestable;

import java.io.Serializable;

public class RetrieveLauncherInfoRequest implements Requestable, Serializable{
	private static final long serialVersionUID = 4622963187785567760L;
	
	protected String deviceOs;
	protected String deviceType;
	protected String launcherVersion;
	
	/**
	 * Reads CalsaTor at construction, so CalsaTor.get() must be ready before any instance is
	 * created. That includes a RetrieveCheckUpdateRequest.
	 */
	public RetrieveLauncherInfoRequest() {
		deviceOs = "Android";
		deviceType = CalsaTor.get().preConfig().json().getTargetDeviceType();
		launcherVersion = CalsaTor.get().variable("launcherVersionName");
	}

	public String getDeviceOs() {
		return deviceOs;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getLauncherVersion() {
		return launcherVersion;
	}
}
