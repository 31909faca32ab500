package calsator.client.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class UriUtils {

	/**
	 * From API 24 a file is handed to other apps through the app's FileProvider, under the
	 * authority the manifest gives it.
	 */
	public static Uri fromFile(Context context, File file) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			try {
				ProviderInfo provider = context.getPackageManager().getProviderInfo(new ComponentName(context, FileProvider.class), 0);
				return FileProvider.getUriForFile(context, provider.authority, file);
			} catch (PackageManager.NameNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
		}
		return Uri.fromFile(file);
	}
}
