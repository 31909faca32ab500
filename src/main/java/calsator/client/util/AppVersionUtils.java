/*
 * Reads the installed app's version name and compares dotted numeric version strings.
 * compareVersions splits each string on dots and parses the parts to ints through
 * convertStringArrayToIntArray. It then compares the parts in order. Its sign runs opposite to
 * Comparable, so 1 means version1 is older, and -2 reports null, blank or non-numeric input.
 */
package calsator.client.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * App Version Utility
 *
 */
public class AppVersionUtils {

	/**
	 * Application Version 정보를 얻는다.
	 *
	 * @param context Context
	 * @return
	 */
	public static String getApplicationVersion(Context context) {
		String appVersion = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// If the package lookup fails, the empty string set above is returned.
		return appVersion;
	}

	/**
	 * 버전 정보를 비교한다.
	 *
	 * @param version1 Version 정보
	 * @param version2 Version 정보
	 * @return 0 : version1 == version2, 1 : version1 < version2, -1 : version1 > version2, -2 : Exception
	 */
	public static int compareVersions(String version1, String version2) {
		if (version1 == null || version2 == null) {
			return -2;
		}
		if (version1.trim().equals("") || version2.trim().equals("")) {
			return -2;
		}
		// Identical strings return 0 before any parsing happens.
		if (version1.equals(version2)) {
			return 0;
		}

		int[] ver1 = null;
		int[] ver2 = null;
		try {
			ver1 = convertStringArrayToIntArray(version1.split("\\."));
			ver2 = convertStringArrayToIntArray(version2.split("\\."));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			// Any part that is not a number, as in "1.0a", gives -2.
			return -2;
		}
		if (ver1 == null || ver2 == null) {
			return -2;
		}

		int loop = 0;
		int resultByLength = 0;
		
		// The loop runs to the longer length, and the shorter array's index error is caught below
		// to return resultByLength. For "1.2.1" against "1.2", the first two parts match, then
		// ver2[2] throws and the result is -1. "1.2.0" against "1.2" also gives -1.
		if (ver1.length == ver2.length) {
			loop = ver1.length;
			resultByLength = 0;
		} else if (ver1.length > ver2.length) {
			loop = ver1.length;
			resultByLength = -1;
		} else if (ver1.length < ver2.length) {
			loop = ver2.length;
			resultByLength = 1;
		}
		for (int i = 0; i < loop; i++) {
			try {
				if (ver1[i] > ver2[i]) {
					return -1;
				} else if (ver1[i] < ver2[i]) {
					return 1;
				}
			} catch (Exception e) {
				return resultByLength;
			}
		}
		// This is reached only when the lengths are equal and every part matches, as with "1.02"
		// and "1.2".
		return 0;
	}

	/**
	 * String[]을 int[]으로 변환한다.
	 *
	 * @param str String[]
	 * @return
	 * @throws NumberFormatException
	 */
	private static int[] convertStringArrayToIntArray(String[] str) throws NumberFormatException {
		int[] ret = null;
		if (str != null) {
			ret = new int[str.length];
			for (int i = 0; i < str.length; i++) {
				// A NumberFormatException from parseInt leaves this method and is handled by
				// compareVersions.
				ret[i] = Integer.parseInt(str[i]);
			}
			return ret;
		}
		return null;
	}
}
