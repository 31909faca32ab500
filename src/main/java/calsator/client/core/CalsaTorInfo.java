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
	private final Map<String, String> mVariables = new HashMap<>();
	private Map<String, Object> mAttributes = new HashMap<>();

	void setConfig(Context context, PreConfig config) {
		mVariables.put("deviceType", config.getTargetDeviceType());
		mVariables.put("launcherAppVersion", config.getLauncherAppVersion() + "");
		mVariables.put("androidId", DeviceUtils.getAndroidId(context));
		mVariables.put("macAddress", DeviceUtils.getMacAddress(context));
		mVariables.put("osVersion", android.os.Build.VERSION.RELEASE);
		mVariables.put("deviceModel", Build.MODEL);
		mVariables.put("launcherAppId", config.getLauncherAppId());

		String packageName = context.getPackageName();
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
			ApplicationInfo ai = packageInfo.applicationInfo;
			mVariables.put("download_dir", ai.dataDir + "/downloads");
			mVariables.put("launcherVersionCode", Integer.toString(packageInfo.versionCode));
			mVariables.put("launcherVersionName", packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		Locale locale = null;
		if (android.os.Build.VERSION.SDK_INT > 23) {
			LocaleList list = context.getResources().getConfiguration().getLocales();
			locale = list.get(0);
		} else {
			locale = context.getResources().getConfiguration().locale;
		}
		mVariables.put("locale", locale.toString());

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
