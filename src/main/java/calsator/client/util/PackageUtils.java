/*
 * Reads the app's version name and its private data directory from a given Context.
 */
package calsator.client.util;

import android.content.Context;

public class PackageUtils {

	public static String getVersionName(Context context) {
		return AppVersionUtils.getApplicationVersion(context);
	}

	public static String getDataDir(Context context) {
		return context.getApplicationInfo().dataDir;
	}
}
