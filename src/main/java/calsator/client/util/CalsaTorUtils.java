/*
 * Reads a text file from the app's assets under config/, and takes the first path segment after
 * the resource root out of a local file URL.
 */
package calsator.client.util;

import android.content.Context;

import calsator.client.core.CalsaTor;

import java.io.IOException;
import java.io.InputStream;

public class CalsaTorUtils {
	
	public static String readConfigFileString(Context context, String fileName) throws IOException {
		InputStream is = context.getAssets().open("config/" + fileName);
		String data = "";
		
		try {
			data = FileSystemUtils.read(is);
		} catch(Exception e) {
			data = "";
		} finally {
			FileSystemUtils.closeStream(is);
		}
		
		return data;
	}
	
	public static String determineBizAppId(String url) {
		url = url.replace("file://" + CalsaTor.get().resource().resourcePath(), "");
		return url.substring(1, url.indexOf("/", 1));
	}
}
