/*
 * Bridges okhttp's CookieJar to the WebView's CookieManager. Each response's cookies are written
 * under the response URL and then synced. Each request reads the stored cookie string for its URL
 * back into Cookie objects.
 */
package calsator.client.core.net.okhttp;

import android.text.TextUtils;
import android.webkit.CookieManager;

import calsator.client.util.CookieUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Keeps okhttp's cookies in the WebView's CookieManager, so the pages and the native requests
 * share one session.
 */
class CookieManagerProxy implements CookieJar {

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        CookieManager cookieManager = CookieManager.getInstance();
        for (Cookie cookie : cookies) {
            // Cookie.toString gives the Set-Cookie form with its attributes, which is the form
            // setCookie takes.
            cookieManager.setCookie(url.toString(), cookie.toString());
        }
        CookieUtils.syncCookie();
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        String cookies = CookieManager.getInstance().getCookie(url.toString());
        if (TextUtils.isEmpty(cookies)) {
            return Collections.emptyList();
        }

        List<Cookie> list = new ArrayList<>();
        // CookieManager returns "a=1; b=2" style text. Each pair is trimmed and parsed against the
        // request URL, and any pair that Cookie.parse rejects (null) is dropped.
        for (String value : cookies.split(";")) {
            Cookie cookie = Cookie.parse(url, value.trim());
            if (cookie != null) {
                list.add(cookie);
            }
        }
        return list;
    }
}
