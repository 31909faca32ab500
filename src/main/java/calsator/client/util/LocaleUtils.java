/*
 * Reads and changes the app's locale and lists available locales, each as a JSON object with
 * country and language keys. On API levels above M, reads take the first entry of the
 * configuration's locale list. Otherwise they use the single legacy locale field. setCurrentLocale
 * changes both the JVM default and the activity context's resources.
 */
package calsator.client.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocaleUtils {
	
	public static JSONArray getSupportedLocales() throws JSONException {
		JSONArray jsonArray = new JSONArray();
		// Each locale that date formatting supports becomes one entry. A locale without a country
		// gives an empty country string.
		Locale[] locales = SimpleDateFormat.getAvailableLocales();
		
		for(Locale locale : locales) {
			String country = locale.getCountry();
			String language = locale.getLanguage();
			JSONObject jsonData = new JSONObject();
			
			jsonData.put("country", country);
			jsonData.put("language", language);
			jsonArray.put(jsonData);
		}
		
		return jsonArray;
	}
	
	public static JSONObject getCurrentLocale(Context con) throws JSONException {
		Locale locale;
		String country, language;
		
		// SDK_INT above M means API 24 or later, where getLocales exists, and get(0) is the
		// top-priority locale.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			locale = con.getResources().getConfiguration().getLocales().get(0);
		} else {
			locale = con.getResources().getConfiguration().locale;
		}
		
		country = locale.getCountry();
		language = locale.getLanguage();
		JSONObject jsonData = new JSONObject();
		
		jsonData.put("country", country);
		jsonData.put("language", language);
		
		return jsonData;
	}
	
	public static String getCurrentLanguage(Context con) {
		Locale locale;
		
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			locale = con.getResources().getConfiguration().getLocales().get(0);
		} else {
			locale = con.getResources().getConfiguration().locale;
		}
		
		return locale.getLanguage();
	}
	
	
	/**
	 * On newer levels, the activity's current configuration is changed in place, keeping its other
	 * settings. On older ones, a fresh Configuration holding only the locale is applied, using the
	 * second context's display metrics.
	 */
	public static void setCurrentLocale(Context activityCon, Context con,String language, String country) {
		Locale locale = new Locale(language, country);
		Locale.setDefault(locale);
		
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			Configuration config = activityCon.getResources().getConfiguration();
			config.setLocale(locale);
			activityCon.getResources().updateConfiguration(config, activityCon.getResources().getDisplayMetrics());
		} else {
			Configuration config = new Configuration();
			config.locale = locale;
			activityCon.getResources().updateConfiguration(config, con.getResources().getDisplayMetrics());
		}
	}
	
	public static Locale getLocale() {
		// Above N_MR1, meaning API 26 or later, the default for the display category is returned;
		// otherwise the general default is returned.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
			return Locale.getDefault(Locale.Category.DISPLAY);
		} else {
			return Locale.getDefault();
		}
	}
}
