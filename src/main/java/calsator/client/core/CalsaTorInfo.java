/*
 * Holds two tables. One is a set of string environment variables that setConfig fills from the
 * launcher config, device data and package data. The other is an attribute map that other code
 * reads and writes. Lookups of unknown keys in either return null.
 */
package calsator.client.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;

import calsator.client.configuration.PreConfig;
import calsator.client.util.DeviceUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class CalsaTorInfo {
	/**
	 * Keyed by the CalsaTor.ENV_* constants and written only by setConfig.
	 */
	private final Map<String, String> mVariables = new HashMap<>();
	/**
	 * Can be replaced wholesale via setAttributes; later reads, adds and removes then act on the
	 * new map.
	 */
	private Map<String, Object> mAttributes = new HashMap<>();

	void setConfig(Context context, PreConfig config) {
		mVariables.put(CalsaTor.ENV_DEVICE_TYPE, config.getTargetDeviceType());
		mVariables.put(CalsaTor.ENV_LAUNCHER_APP_VERSION, config.getLauncherAppVersion() + "");
		mVariables.put(CalsaTor.ENV_ANDROID_ID, DeviceUtils.getAndroidId(context));
		mVariables.put(CalsaTor.ENV_MAC_ADDRESS, DeviceUtils.getMacAddress(context));
		mVariables.put(CalsaTor.ENV_OS_VERSION, android.os.Build.VERSION.RELEASE);
		mVariables.put(CalsaTor.ENV_DEVICE_MODEL, Build.MODEL);
		mVariables.put(CalsaTor.ENV_LAUNCHER_APP_ID, config.getLauncherAppId());

		String packageName = context.getPackageName();
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
			ApplicationInfo ai = packageInfo.applicationInfo;
			// If the package lookup fails, these three keys stay absent and variable returns null
			// for them, while the other variables are still set.
			mVariables.put(CalsaTor.ENV_DOWNLOAD_DIR, ai.dataDir + "/downloads");
			mVariables.put(CalsaTor.ENV_LAUNCHER_VERSION_CODE, Integer.toString(packageInfo.versionCode));
			mVariables.put(CalsaTor.ENV_LAUNCHER_VERSION_NAME, packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		Locale locale = null;
		// Above API 23 the first entry of the locale list is used, otherwise the single
		// configuration locale; the value stored is Locale.toString, e.g. "en_US".
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			LocaleList list = context.getResources().getConfiguration().getLocales();
			locale = list.get(0);
		} else {
			locale = context.getResources().getConfiguration().locale;
		}
		mVariables.put(CalsaTor.ENV_LOCALE, locale.toString());

		// 초기값
		addAttribute("hasServicesInitialized", false);
	}

	public String variable(String key) {
		return mVariables.get(key);
	}

	public Map<String, Object> attributes() {
		return mAttributes;
	}

	public void setAttributes(Map<String, Object> attributes) {
		mAttributes = attributes;
	}

	public Object attribute(String key) {
		return mAttributes.get(key);
	}

	public void addAttribute(String key, Object attribute) {
		mAttributes.put(key, attribute);
	}

	public Object removeAttribute(String key) {
		return mAttributes.remove(key);
	}
}
