/*
 * Base request that fills device OS, target device type and launcher version from CalsaTor at
 * construction and exposes them through getters. The fields are protected so that
 * RetrieveCheckUpdateRequest can assign them again in its own constructor.
 */
package calsator.operations.common.domain;

import calsator.client.Constants;
import calsator.client.core.CalsaTor;
import calsator.client.domain.Requestable;

import java.io.Serializable;

public class RetrieveLauncherInfoRequest implements Requestable, Serializable{
	private static final long serialVersionUID = 4622963187785567760L;
	
	/**
	 * No setters exist, so only constructors here and in subclasses assign these.
	 */
	protected String deviceOs;
	protected String deviceType;
	protected String launcherVersion;
	
	/**
	 * Reads CalsaTor at construction, so CalsaTor.get() must be ready before any instance is
	 * created. That includes a RetrieveCheckUpdateRequest.
	 */
	public RetrieveLauncherInfoRequest() {
		deviceOs = Constants.DEVICE_OS_ANDROID;
		deviceType = CalsaTor.get().preConfig().json().getTargetDeviceType();
		launcherVersion = CalsaTor.get().variable(CalsaTor.ENV_LAUNCHER_VERSION_NAME);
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
