/*
 * Collects the outcome of one plugin call (a result code, a JSON-array payload and a keep-alive
 * flag) and delivers it to the page as a callFromNative call on the configured JavaScript object
 * in the WebView. Plugins call a setResultData overload or an error setter, each of which
 * overwrites the payload. The reply is sent by evaluateJavascript, or by asyncEvaluateJavascript
 * on the UI thread. Payloads are wrapped in a JSON array, so a value v is sent as [v]. One Jackson
 * ObjectMapper is shared by all instances and created on first use.
 */
package calsator.client.plugin;

import android.app.Activity;
import android.os.Build;
import android.webkit.WebView;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.Serializable;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginData {

	private static final Logger mLog = LoggerFactory.getLogger(PluginData.class);
	private static final String MESSAGE = "message";

	/**
	 * Static and built lazily by init, so every instance and every getMapper caller uses the same
	 * configuration.
	 */
	private static ObjectMapper mMapper = null;
	private boolean mKeepAlive = false;
	private boolean mAsyncMode = false;
	/**
	 * Starts as success, so a plugin that sets neither a result nor an error replies with success
	 * and the default payload.
	 */
	private String mResultCode = PLUGIN_SUCCESS;

	private final Activity mActivity;
	private final String mJsContext;
	private final String mCallbackId;
	private final String[] mParams;
	private final WebView mWebview;
	private String mResultData;

	public PluginData(Activity activity, Plugin plugin) {
		mActivity = activity;
		mJsContext = plugin.jsContext;
		mCallbackId = plugin.callbackId;
		mParams = plugin.params;
		mWebview = plugin.webview;
		init();
	}

	private static void init() {
		if (mMapper == null) {
			mMapper = new ObjectMapper();
			// Tolerant setup: comments in JSON are accepted, unknown properties are ignored, beans
			// without properties are written as {}, and fields of any visibility are serialized
			// without getters.
			mMapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
			mMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			mMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
			mMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
		}
	}

	public static ObjectMapper getMapper() {
		init();
		return mMapper;
	}

	public String[] getParams() {
		return mParams;
	}

	public void setResultCode(String resultCode) {
		mResultCode = resultCode;
	}

	/**
	 * Stores the array as given, whereas setResultData(JSONArray) nests it: [1,2] is sent as [1,2]
	 * here but as [[1,2]] there.
	 */
	public void setResultDataArray(JSONArray jsonArray) {
		mResultData = jsonArray.toString();
	}

	public void setResultData(JSONArray json) {
		try {
			JSONArray jsonArray = new JSONArray();
			jsonArray.put(json);
			mResultData = jsonArray.toString();
		} catch (Exception e) {
			setJsonParseError();
		}
	}

	public void setResultData(JSONObject json) {
		try {
			JSONArray jsonArray = new JSONArray();
			jsonArray.put(json);
			mResultData = jsonArray.toString();
		} catch (Exception e) {
			setJsonParseError();
		}
	}

	/**
	 * A string becomes a one-element array, e.g. "ok" is stored as ["ok"].
	 */
	public void setResultData(String str) {
		JSONArray json = new JSONArray();
		try {
			json.put(str);
			mResultData = json.toString();
		} catch (Exception e) {
			setExecuteError();
		}
	}

	public void setResultData(boolean value) {
		JSONArray json = new JSONArray();
		try {
			json.put(value);
			mResultData = json.toString();
		} catch (Exception e) {
			setExecuteError();
		}
	}

	/**
	 * Jackson writes the object and brackets are added around the text, so an object with field
	 * a=1 gives [{"a":1}]; a write failure turns into the JSON parse error.
	 */
	public void setResultData(Serializable serializable) {
		try {
			mResultData = "[" + getMapper().writeValueAsString(serializable) + "]";
		} catch (JsonProcessingException e) {
			setJsonParseError();
		}
	}

	/**
	 * Leaves the result code untouched and stores [{"message":message}]. If building the JSON
	 * fails, the exception message is formatted into the same shape by hand.
	 */
	public void setError(String message) {
		JSONArray array = new JSONArray();
		JSONObject json = new JSONObject();
		try {
			json.put(MESSAGE, message);
			array.put(json);
			mResultData = array.toString();
		} catch (Exception e) {
			mLog.error("ERROR: " + e.getMessage());
			mResultData = String.format("[{\"%s\":\"%s\"}]", MESSAGE, e.getMessage());
		}
	}

	public void setError(int resourceId) {
		setError(getResString(resourceId));
	}

	/**
	 * Strings come from the WebView's context, so these lookups need a non-null WebView.
	 */
	protected String getResString(int resourceId) {
		return mWebview.getContext().getResources().getString(resourceId);
	}

	/**
	 * Finds a string resource id by name in the app package; getIdentifier returns 0 when no such
	 * resource exists.
	 */
	protected int getStringId(String name) {
		return mWebview.getContext().getResources().getIdentifier(name, "string", mWebview.getContext().getPackageName());
	}

	/**
	 * Each error setter below sets its code before calling setError, because setError itself does
	 * not change the code.
	 */
	public void setExecuteError() {
		mResultCode = PLUGIN_EXECUTE_ERROR;
		setError(getStringId("plugin_execute_error"));
	}

	public void setExecuteError(int resourceId) {
		mResultCode = PLUGIN_EXECUTE_ERROR;
		setError(resourceId);
	}

	/**
	 * Sends the object itself as the error payload, serialized as in setResultData(Serializable),
	 * under the execute-error code.
	 */
	public void setExecuteError(Serializable serializable) {
		mResultCode = PLUGIN_EXECUTE_ERROR;
		try {
			mResultData = "[" + getMapper().writeValueAsString(serializable) + "]";
		} catch (JsonProcessingException e) {
			setJsonParseError();
		}
	}

	public void setExecuteError(String message) {
		mResultCode = PLUGIN_EXECUTE_ERROR;
		setError(message);
	}

	public void setInvalidParamError() {
		mResultCode = PLUGIN_INVALID_PARAMETER;
		setError(getStringId("plugin_invalid_parameter"));
	}

	public void setInvalidActionError() {
		mResultCode = PLUGIN_INVALID_ACTION;
		setError(getStringId("plugin_invalid_action"));
	}

	public void setJsonParseError() {
		mResultCode = PLUGIN_EXECUTE_ERROR;
		setError(getStringId("plugin_json_parse_error"));
	}

	public void setPreferenceError() {
		mResultCode = PLUGIN_NOT_FOUND_PREFERENCE_KEY;
		setError(getStringId("preference_key_not_found"));
	}

	public void setPermissionError() {
		mResultCode = PLUGIN_PERMISSION_ERROR;
		setError(getStringId("plugin_permission_error"));
	}

	protected void setUrlEncodeError() {
		mResultCode = PLUGIN_EXECUTE_ERROR;
		setError(getStringId("plugin_urlencode_error"));
	}

	/**
	 * Once set, evaluateJavascript sends nothing, so the reply must be delivered with
	 * asyncEvaluateJavascript.
	 */
	public void setAsyncMode() {
		mAsyncMode = true;
	}

	public void setKeepAlive() {
		mKeepAlive = true;
	}

	public void setKeepAlive(boolean isKeep) {
		mKeepAlive = isKeep;
	}

	/**
	 * The reply is made at once and only sent on the UI thread, so a result set meanwhile on
	 * another thread (the final one after a progress reply) does not replace it.
	 */
	public void asyncEvaluateJavascript(String action) {
		mActivity.runOnUiThread(internalEvaluateJavascript(action));
	}

	@Deprecated
	public void sendProgress(JSONObject data) {
		setProgressData(data);
	}

	/**
	 * A progress reply turns keep-alive on, sets code P00000 and wraps the data as [data]; the
	 * final result must restore keep-alive and the code itself.
	 */
	public void setProgressData(JSONObject data) {
		setKeepAlive();
		mResultCode = "P00000";
		setResultData(data);
	}

	public void evaluateJavascript(String action) {
		if (mAsyncMode) {
			return;
		} else {
			internalEvaluateJavascript(action).run();
		}
	}

	/**
	 * Builds the script from the current fields right away and returns a runnable that only
	 * injects it. A missing WebView, or a callback id that is null or the text "null", gives a
	 * runnable that does nothing; the latter case logs the action first.
	 */
	private Runnable internalEvaluateJavascript(String action) {
		String data = null;
		if (mWebview == null) {
			mLog.error("ERROR: mWebview == null");
			return () -> { };
		}

		if (mCallbackId == null || mCallbackId.equals("null") == true) {
			StringBuilder sb = new StringBuilder();
			sb.append("===========\n");
			sb.append("callFromNative (ignore callback").append(" - ").append(action).append(") \n");
			sb.append("===========\n");

			mLog.error(sb.toString());
		} else {
			try {
				// The payload is URL-encoded in UTF-8 so it can sit inside single quotes in the
				// script; a null payload is replaced by a fixed encoded default.
				String encodeData = mResultData != null ?
						URLEncoder.encode(mResultData, "UTF-8") : "%5B%5D";
				// Example: context app, code S00000, callback id cb1 and payload ["ok"] give
				// app.callFromNative('S00000',"cb1",'%5B%22ok%22%5D', false).
				data = String.format("%s.callFromNative('%s',%s,'%s', %s)",
						mJsContext, mResultCode, JSONObject.quote(mCallbackId), encodeData, mKeepAlive);
			} catch (Exception e) {
				// On an encoding failure the code becomes the execute error and a fixed
				// pre-encoded body is sent with keep-alive false, so the page still gets a final
				// reply.
				setExecuteError();
				data = String.format("%s.callFromNative('%s',%s,'%s', %s)",
						mJsContext, mResultCode, JSONObject.quote(mCallbackId), "%7B%0A%09%22context%22%3A%20%7B%7D%2C%0A%09%22message%22%3A%20%7B%0A%09%09%22code%22%3A%20%22E22000%22%2C%0A%09%09%22message%22%3A%20%22Unknown%20Error%22%0A%09%7D%0A%7D", false);
			}
			if (mLog.isInfoEnabled()) {
				mLog.info(String.format("[PLUG-IN] %s", data));
			}
			String script = data;
			return () -> {
				// Before KitKat, WebView has no evaluateJavascript, so the script is run through a
				// javascript: URL.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					mWebview.loadUrl("javascript:" + script);
				} else {
					mWebview.evaluateJavascript(script, null);
				}
			};
		}
		return () -> { };
	}

	public WebView getWebView() {
		return mWebview;
	}

	/**
	 * Result codes are sent as the first callFromNative argument: S marks success and E an error,
	 * beside the P00000 used for progress.
	 */
	public static final String PLUGIN_SUCCESS = "S00000";
	public static final String PLUGIN_UNKNOWN_ERROR = "E22000";
	public static final String PLUGIN_INVALID_PARAMETER = "E22001";
	public static final String PLUGIN_INVALID_ACTION = "E22002";
	public static final String PLUGIN_INVALID_SERVICE = "E22003";
	public static final String PLUGIN_EXECUTE_ERROR = "E22004";
	public static final String PLUGIN_NOT_FOUND_PREFERENCE_KEY = "E22005";
	public static final String PLUGIN_PERMISSION_ERROR = "E22006";
	public static final String PLUGIN_FINGERPRINT_NOT_REGISTERED = "E22010";
	public static final String PLUGIN_FINGERPRINT_TOO_MANY_ATTEMPTS = "E22011";
	public static final String PLUGIN_ENCRYPTION_DB_INIT_FAILED = "E22012";
}
