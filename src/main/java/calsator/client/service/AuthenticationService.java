/*
 * Keeps auth tokens per endpoint in an in-memory concurrent map. For the "operations" endpoint
 * only, it also stores the time the token was set in SharedPreferences, so the token's age can be
 * checked. setContext must run before setAuthToken("operations", ...) or isExpiredOpAuthToken,
 * because both use mPrefs.
 */
package calsator.client.service;

import android.content.Context;
import android.content.SharedPreferences;

import calsator.client.core.interfaces.IContextAware;
import calsator.client.core.interfaces.IService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticationService implements IService, IContextAware {
	private static final Logger mLog = LoggerFactory.getLogger(AuthenticationService.class);

	private Context mContext;

	private static final String KEY_OP_AUTHTOKEN = "key_op_authtoken";
	private static final String KEY_OP_AUTHTOKEN_EXPIRED_TIME = "key_op_authtoken_expired_time";

	private SharedPreferences mPrefs;

	private Map<String, String> mAuthTokens;

	public AuthenticationService() {
	}

	@Override
	public boolean afterInitialization() {
		// A new map is created on each call, so tokens set earlier are dropped.
		mAuthTokens = new ConcurrentHashMap<>();
		return true;
	}

	public String getAuthToken(String endPoint) {
		if (mAuthTokens == null) {
			mLog.error("ERROR: mAuthToken == null");
			return null;
		}
		return mAuthTokens.get(endPoint);
	}

	public boolean isExpiredOpAuthToken() {
		// The stored value is the time the token was set, not an expiry time, and it defaults to 0
		// when never set. The token therefore counts as expired 1,740,000 ms (29 minutes) after it
		// was set. A token set at t=0 is expired at t=1,740,001.
		long expiredTime = mPrefs.getLong(KEY_OP_AUTHTOKEN_EXPIRED_TIME , 0);
		return System.currentTimeMillis() > expiredTime + 1740000L;
	}

	public void setAuthToken(String endPoint, String secureToken) {
		if (null == mAuthTokens) {
			mAuthTokens = new ConcurrentHashMap<>();
		}
		// ConcurrentHashMap rejects null keys and values, so a null endPoint or secureToken throws
		// here.
		mAuthTokens.put(endPoint, secureToken);

		// if passed endPoint is operations, store the time the token was set
		if (("operations".equals(endPoint))) {
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putLong(KEY_OP_AUTHTOKEN_EXPIRED_TIME, System.currentTimeMillis());
			// apply() writes asynchronously, while the in-memory token is visible at once.
			editor.apply();
		}
	}

	public void removeAuthToken(String endPoint) {
		if (mAuthTokens == null) {
			mLog.error("ERROR: mAuthToken == null");
			return;
		}
		mAuthTokens.remove(endPoint);
	}

	@Override
	public void setContext(Context context) {
		mContext = context;
		// Mode 0 is Context.MODE_PRIVATE. The preference file is named by the KEY_OP_AUTHTOKEN
		// constant.
		mPrefs = mContext.getSharedPreferences(KEY_OP_AUTHTOKEN, 0);
	}

	@Override
	public void onDestroy() {
	}
}
