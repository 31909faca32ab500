/*
 * Snapshot of device and launcher identity sent at device login: the constructor copies each value
 * once from CalsaTor's environment variables and preference store, and the getters only read those
 * copies, so later changes to the environment are not reflected in an existing request.
 */
package calsator.operations.common.domain;

import calsator.client.Constants;
import calsator.client.core.CalsaTor;
import calsator.client.domain.Requestable;

import java.io.Serializable;

/**
 * Identifies the device and the launcher app to the operations server. Reads CalsaTor at
 * construction, so CalsaTor.get() must be ready.
 */
public class DeviceLoginRequest implements Requestable, Serializable {
	private static final long serialVersionUID = -1403307463407357592L;

	private String launcherAppId;
	private String deviceId;
	private String deviceOs;
	private String deviceType;
	private String deviceModel;
	private String osVersion;
	private String androidId;
	private String launcherVersion;

	public DeviceLoginRequest() {
		launcherAppId = CalsaTor.get().variable(CalsaTor.ENV_LAUNCHER_APP_ID);
		// Falls back to an empty string while no device id is stored under
		// Constants.KEY_DEVICE_ID.
		deviceId = CalsaTor.get().preference(Constants.KEY_DEVICE_ID, "");
		// The only field fixed by code rather than read from CalsaTor.
		deviceOs = Constants.DEVICE_OS_ANDROID;
		deviceType = CalsaTor.get().variable(CalsaTor.ENV_DEVICE_TYPE);
		deviceModel = CalsaTor.get().variable(CalsaTor.ENV_DEVICE_MODEL);
		osVersion = CalsaTor.get().variable(CalsaTor.ENV_OS_VERSION);
		androidId = CalsaTor.get().variable(CalsaTor.ENV_ANDROID_ID);
		// The launcher's version name, kept apart from launcherAppId, which names the app itself.
		launcherVersion = CalsaTor.get().variable(CalsaTor.ENV_LAUNCHER_VERSION_NAME);
	}

	public String getLauncherAppId() {
		return launcherAppId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceOs() {
		return deviceOs;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public String getAndroidId() {
		return androidId;
	}

	public String getLauncherVersion() {
		return launcherVersion;
	}
}
