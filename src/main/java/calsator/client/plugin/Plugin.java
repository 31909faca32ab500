/*
 * Holds one call from the page to a native plugin as immutable public fields. These are filled
 * through Builder either field by field or by unpacking a JSON array message with json. build
 * takes the builder's current values, so setters called after json override what it parsed.
 */
package calsator.client.plugin;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Plugin {
	private static final Logger mLog = LoggerFactory.getLogger(Plugin.class);

	public final WebView webview;
	public final String jsContext;
	public final String callbackId;
	public final String pluginName;
	public final String action;
	public final String seqId;
	public final String[] params;

	public static Builder builder() {
		return new Builder();
	}

	private Plugin(Builder builder) {
		this.webview = builder.webview;
		this.jsContext = builder.jsContext;
		this.pluginName = builder.pluginName;
		this.callbackId = builder.callbackId;
		this.action = builder.action;
		this.seqId = builder.seqId;
		this.params = builder.params;
	}

	/**
	 * pluginName and seqId can be set only through json.
	 */
	public static class Builder {
		WebView webview;
		String jsContext;
		String callbackId;
		String pluginName;
		String action;
		String seqId;
		String[] params;

		private Builder() {

		}

		public Builder webview(WebView webview) {
			this.webview = webview;
			return this;
		}

		public Builder jsContext(String jsContext) {
			this.jsContext = jsContext;
			return this;
		}

		public Builder callbackId(String callbackId) {
			this.callbackId = callbackId;
			return this;
		}

		public Builder action(String action) {
			this.action = action;
			return this;
		}

		public Builder params(String[] params) {
			this.params = params;
			return this;
		}

		/**
		 * Expects a five-element array: callback id, plugin name, action, sequence id, and a
		 * string holding the parameter list. A missing element makes getString throw
		 * JSONException.
		 */
		public Builder json(JSONArray data) throws JSONException {
			callbackId = data.getString(0);
			pluginName = data.getString(1);
			action = data.getString(2);
			seqId = data.getString(3);
			String paramsStr = data.getString(4);
			if (mLog.isInfoEnabled()) {
				mLog.info(String.format("[PLUG-IN] %s.%s(%s)", pluginName, action, paramsStr));
			}

			// Parameters are parsed only when the sequence id is "N"; otherwise params keeps its
			// earlier value and an error is logged.
			if ("N".equals(seqId) == true) {
				// The literal text "null" gives an empty array; otherwise the text is parsed as a
				// JSON array, e.g. ["key","5"] yields {"key","5"}.
				if ("null".equals(paramsStr)) {
					params = new String[0];
				} else {
					JSONArray paramsJSONArray = new JSONArray(paramsStr);
					params = new String[paramsJSONArray.length()];
					for (int i = 0; i < paramsJSONArray.length(); i++) {
						params[i] = paramsJSONArray.getString(i);
					}
				}
			} else {
				mLog.error("ERROR: SEQID = E");
			}
			return this;
		}

		public Plugin build() {
			return new Plugin(this);
		}
	}
}
