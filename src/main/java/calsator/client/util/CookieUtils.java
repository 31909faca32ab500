package calsator.client.util;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import calsator.client.core.CalsaTor;

/**
 * Cookie Utility
 *
 */
public class CookieUtils {

	/**
	 * Build.VERSION.SDK_INT > 20 이면 CookieSyncManager를 사용하지 않는다.
	 * @return
	 */
	private static boolean isCookieSyncManagerObsolete() {
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH;
    }

	/**
	 * 쿠키 매니저를 만든다.<br/>
	 * API 21부터는 사용하지 않는다.
	 */
	public static void initCookieManager() {
		if (isCookieSyncManagerObsolete()) {
			return;
		}

		Context context = CalsaTor.get().context();
		CookieSyncManager.createInstance(context);
	}

	/**
	 * 쿠키 매니저 새로고침 타이머를 시작한다.<br/>
	 * API 21부터는 사용하지 않는다.
	 */
	public static void startCookieSync() {
		if (isCookieSyncManagerObsolete()) {
			return;
		}

		CookieSyncManager.getInstance().startSync();
	}

	/**
	 * 쿠키 매니저 새로고침 타이머를 중단한다.<br/>
	 * API 21부터는 사용하지 않는다.
	 */
	public static void stopCookieSync() {
		if (isCookieSyncManagerObsolete()) {
			return;
		}

		CookieSyncManager.getInstance().stopSync();
	}

	/**
	 * 현재 관리 중인 쿠키를 메모리에서 hard disk storage로 내려쓴다.<br/>
	 * API 21부터 flush()로 대체된다.
	 */
	public static void syncCookie() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.flush();
		} else {
			CookieSyncManager.getInstance().sync();
		}
	}
}
