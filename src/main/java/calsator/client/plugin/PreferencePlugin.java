/*
 * Maps the get, set and remove actions onto DAPPreference string storage, checking the parameter
 * count first and answering through PluginData.
 */
package calsator.client.plugin;

import android.app.Activity;

import calsator.client.core.interfaces.PluginBase;
import calsator.client.deviceapis.DAPPreference;

public class PreferencePlugin extends PluginBase {
	public final static String ACTION_GET = "get";
	public final static String ACTION_SET = "set";
	public final static String ACTION_REMOVE = "remove";

	public PreferencePlugin(Activity activity) {
		super(activity);
	}

	@Override
	public void execute(final String action, final PluginData pluginData) throws Exception {
		String[] params = pluginData.getParams();

		switch (action) {
			case ACTION_GET:
				// get takes a key and a default, and returns what DAPPreference.get gives as a
				// one-element array.
				if (params.length != 2) {
					pluginData.setInvalidParamError();
				} else {
					String key = params[0];
					String defaultValue = params[1];
					pluginData.setResultData(DAPPreference.get(getContext(), key, defaultValue));
				}
				break;
			case ACTION_SET:
				if (params.length != 2) {
					pluginData.setInvalidParamError();
				} else {
					String key = params[0];
					String value = params[1];
					// No result is set, so the reply is success with the default payload.
					DAPPreference.set(getContext(), key, value);
				}
				break;
			case ACTION_REMOVE:
				if (params.length != 1) {
					pluginData.setInvalidParamError();
				} else {
					String key = params[0];
					// A false return from remove is reported as the preference-key error.
					if (DAPPreference.remove(getContext(), key) == false) {
						pluginData.setPreferenceError();
					}
				}
				break;
			default:
				pluginData.setInvalidActionError();
				break;
		}
	}
}
