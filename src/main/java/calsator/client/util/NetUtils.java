/*
 * Reports whether the active network is connected, using CalsaTor's context when none is given.
 */
package calsator.client.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import calsator.client.core.CalsaTor;

public class NetUtils {

	public static boolean isNetworkConnected() {
		return isNetworkConnected(CalsaTor.get().context());
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and no active network both count as disconnected.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
