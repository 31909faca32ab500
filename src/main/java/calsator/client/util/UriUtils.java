package calsator.client.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class UriUtils {

	/**
	 * From API 24 a file is handed to other apps through the FileProvider that the app's manifest
	 * declares, under that provider's authority.
	 */
	public static Uri fromFile(Context context, File file) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return FileProvider.getUriForFile(context, fileProviderAuthority(context), file);
		}
		return Uri.fromFile(file);
	}

	private static String fileProviderAuthority(Context context) {
		try {
			for (ProviderInfo provider : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
				if (FileProvider.class.getName().equals(provider.name)) {
					return provider.authority;
				}
			}
		} catch (Exception e) {
		}
		return context.getPackageName() + ".fileprovider";
	}
}
