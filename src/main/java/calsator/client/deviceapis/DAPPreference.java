package calsator.client.deviceapis;

import android.content.Context;

import calsator.client.util.PreferencesUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SharedPreference 조작을 제공한다.
 *
 */
public class DAPPreference {
	private static final Logger mLog = LoggerFactory.getLogger(DAPPreference.class);
	
	/**
	 * SharedPreference의 특정 키의 값을 반환다.
	 * @param key Preference Key
	 * @param defValue Preference Value, Preference Key가 존재하지 않을때 사용할 기본값
	 * @return return Preference Key에 지정된 값
	 */
	public static String get(Context context, String key, String defValue) {
		return PreferencesUtils.getPreference(context, key, defValue);
	}

	/**
	 * SharedPreference에 값을 저장한다.
	 * @param key Preference Key
	 * @param value Preference Value
	 */
	public static void set(Context context, String key, String value) {
		PreferencesUtils.setPreference(context, key, value);
	}

	/**
	 * SharedPreference 지정한 키를 삭제 한다.
	 * @param key Preference Key, 삭제할 키값
	 * @return 삭제 여부
	 */
	public static boolean remove(Context context, String key) {
		// This returns false and changes nothing when the key is absent, so true means a stored
		// key was removed.
		if (PreferencesUtils.hasPreferenceKey(context, key)) {
			PreferencesUtils.removePreference(context, key);
			return true;
		}
		return false;
	}
}
