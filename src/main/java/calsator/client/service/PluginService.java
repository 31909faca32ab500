/*
 * Holds the plug-in config and a cache of plug-in instances keyed by lower-case name. setJson
 * prefixes class names starting with "." with the app package. afterInitialization creates the
 * plug-ins marked preload, each built with the activity, and a failure shows an error dialog and
 * stops. execute finds plug-ins through find, which creates and caches the others on first use;
 * unknown ones are reported to the page through a JavaScript callback. setActivity must precede
 * setJson, since setJson reads the package name from the activity.
 */
package calsator.client.service;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import calsator.android.core.R;
import calsator.client.configuration.PluginConfig;
import calsator.client.core.Dialog;
import calsator.client.core.DialogDelegate;
import calsator.client.core.interfaces.IActivityAware;
import calsator.client.core.interfaces.IConfiguration;
import calsator.client.core.interfaces.IContextAware;
import calsator.client.core.interfaces.IService;
import calsator.client.core.interfaces.PluginBase;
import calsator.client.domain.BeanInfo;
import calsator.client.plugin.Plugin;
import calsator.client.plugin.PluginData;
import calsator.client.util.BeanUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service class for <b>Plug-ins</b>
 * @see Plugin
 * @see PluginConfig
 */
@SuppressWarnings("WeakerAccess")
public class PluginService implements IService, IActivityAware, IContextAware, IConfiguration<PluginConfig> {
	
	private static final Logger mLog = LoggerFactory.getLogger(PluginService.class);

	/**
	 * Property whose value may be a Boolean or the string "true".
	 */
	private static final String KEY_PRELOAD = "preload";

	private Context mContext;
	private Activity mActivity;
	private PluginConfig mConfig;
	private Map<String, PluginBase> mLoadedPlugins;

	@Override
	public boolean afterInitialization() {
		mLoadedPlugins = new HashMap<>();
		Map<String, BeanInfo> plugins = mConfig.getPlugins();
		for (String key : plugins.keySet()) {
			BeanInfo pluginBeanInfo = plugins.get(key);
			if (!isPreload(pluginBeanInfo))
				continue;

			// Lower-cased so find, which lower-cases its argument, hits the cache. Config keys
			// differing only in case share one entry, and the later one replaces the earlier.
			key = key.toLowerCase();
			// Needs a constructor taking an Activity; a null result stops initialization below.
			PluginBase plugin = BeanUtils.instantiateClass(pluginBeanInfo.getClassName(), PluginBase.class, new Class<?>[]{Activity.class}, mActivity);

			if (plugin == null) {
				String message = String.format(mActivity.getString(R.string.config_not_found_class), pluginBeanInfo.getClassName());
				DialogDelegate.get().alert(mActivity).show(Dialog.builder().error(message).finish().build());
				// Plug-ins loaded before the failure stay cached, and the remaining entries are
				// not processed.
				return false;
			} else {
				mLoadedPlugins.put(key, plugin);
				if(mLog.isDebugEnabled())
					mLog.debug(mLoadedPlugins.get(key) + " plugin has been loaded.");
			}
		}
		return true;
	}

	@Override
	public void onDestroy() {
		
		if(mLoadedPlugins == null)
			return;

		for(String key : mLoadedPlugins.keySet()) {
			PluginBase plugin = mLoadedPlugins.get(key);
			if(plugin == null)
				continue;
			// Runs for every cached plug-in, both preloaded ones and those created later by find.
			plugin.onDestroy();
		}
	}

	/**
	 * Missing key gives false. The string must equal "true" exactly, so "TRUE" gives false. A null
	 * value, other types and null properties throw, and the catch turns that into false.
	 */
	protected boolean isPreload(BeanInfo beanInfo) {
		try {
			if (!beanInfo.getProperties().containsKey(KEY_PRELOAD))
				return false;
			
			Object value = beanInfo.getProperties().get(KEY_PRELOAD);
			if(value instanceof String) {
				return "true".equals(value);
			} else{
				return (Boolean) beanInfo.getProperties().get(KEY_PRELOAD);
			}
		} catch (Exception e) {
			mLog.error("ERROR: " + e.getMessage());
			return false;
		}
	}

	/***********************************************************************
	 * Interfaces
	 ***********************************************************************/

	@Override
	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * @return Application context which is base of Main-Activity
	 */
	public Context getContext() {
		return mContext;
	}

	@Deprecated
	public Context getApplicationContext() {
		return mContext;
	}

	@Override
	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	/**
	 * @return Main-Activity
	 */
	public Activity getActivity() {
		return mActivity;
	}

	@Deprecated
	public Activity getActivityContext() {
		return mActivity;
	}

	/**
	 * 자바로부터 Plug-in 실행
	 * @param plugin plugin object
	 */
	public void execute(Plugin plugin) {

		// find lower-cases the name, so lookup ignores case; a null pluginName throws
		// NullPointerException.
		PluginBase pluginBase = find(plugin.pluginName);


		if (pluginBase == null) {
			// Unknown plug-ins and ones whose class cannot be created both get this invalid-action
			// reply.
			sendErrorCallback(plugin, PluginData.PLUGIN_INVALID_ACTION, mActivity.getString(R.string.plugin_invalid_action));
			return;
		}

		pluginBase.executePlugin(plugin);
	}

	/**
	 * evaluateJavascripts
	 * @param plugin Plug-in
	 * @param errorCode Error-code
	 * @param message Message
	 */
	private void evaluateJavascript(final Plugin plugin, final String errorCode, final String message) {
		// Example: jsContext "app", code "E1", callbackId "7" and message "%5B%5D" give
		// app.callFromNative('E1','7','%5B%5D',false).
		final String script = String.format("%s.callFromNative('%s','%s','%s',%s)", plugin.jsContext, errorCode, plugin.callbackId, message, false);
		// An empty callbackId means no callback, so nothing is sent.
		if (!plugin.callbackId.equals("")) {
			// Android requires WebView calls on the UI thread, so the script is posted there.
			mActivity.runOnUiThread(() -> {
                // evaluateJavascript exists from KITKAT on; older devices run the script as a
                // javascript: URL.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    plugin.webview.loadUrl("javascript:" + script);
                } else {
                    plugin.webview.evaluateJavascript(script, null);
                }
            });
		}
	}

	/**
	 * |   Error description  |     ErrorCode      |
	 * |----------------------|--------------------|
	 * |Plugin xxx not found  | E22002 |
	 * |Plugin execute error  | E22004 |
	 * @param plugin plug-in
	 * @param errorCode Error code
	 * @param message Message
	 */
	private void sendErrorCallback(Plugin plugin, String errorCode, String message) {
		String errorMessage;
		try {
			// A null or empty message becomes "[]", which encodes to "%5B%5D"; any other becomes a
			// JSON string, so the page reads a JSON array as from every other reply.
			String encodedMessage = TextUtils.isEmpty(message) ? "" : JSONObject.quote(message);

			// Example: "bad" is quoted to "bad" with quote marks, wrapped as ["bad"], and encoded
			// to %5B%22bad%22%5D.
			errorMessage = URLEncoder.encode('[' + encodedMessage + ']', "utf-8");
		} catch (Exception e) {
			// The fallback is a plain quoted string, not URL-encoded, and the error code is
			// replaced.
			errorMessage = '"' + mActivity.getString(R.string.plugin_execute_error) + '"';
			e.printStackTrace();
			errorCode = PluginData.PLUGIN_EXECUTE_ERROR;
		}

		evaluateJavascript(plugin, errorCode, errorMessage);
	}

	@Deprecated
	public PluginBase findPlugin(String name) {
		return find(name);
	}

	public PluginBase find(String pluginName) {
		pluginName = pluginName.toLowerCase();
		PluginBase pluginBase = mLoadedPlugins.get(pluginName);
		if (pluginBase == null) {
			// getPluginBeanInfo shows its own error dialog when the name is not configured.
			BeanInfo pluginBeanInfo = getPluginBeanInfo(pluginName);
			if (pluginBeanInfo == null)
				return null;

			// 플러그인 생성, add
			pluginBase = BeanUtils.instantiateClass(pluginBeanInfo.getClassName(), PluginBase.class, new Class<?>[]{Activity.class}, getActivity());

			// A null instance is not cached, so the next find tries to create it again.
			if (pluginBase != null)
				mLoadedPlugins.put(pluginName, pluginBase);
		}

		return pluginBase;
	}

	@Deprecated
	public void removePlugin(String name) {
		remove(name);
	}

	public void remove(String name) {
		// Loaded plug-ins are keyed by lower-case name
		mLoadedPlugins.remove(name == null ? null : name.toLowerCase());
	}

	@Override
	public Class<PluginConfig> getConfigClass() {
		return PluginConfig.class;
	}

	@Override
	public void setJson(PluginConfig json) {
		for (String key : json.getPlugins().keySet()) {
			BeanInfo beanInfo = json.getPlugins().get(key);
			// Set application package name to target class name option
			if(beanInfo != null && beanInfo.getClassName().startsWith(".")) {
				beanInfo.setClassName(mActivity.getPackageName() + beanInfo.getClassName());
			}
		}
		mConfig = json;
	}

	@Override
	public PluginConfig json() {
		return mConfig;
	}
	
	private BeanInfo getPluginBeanInfo(String pluginName) {
		Map<String, BeanInfo> plugins = mConfig.getPlugins();
		for (String key : plugins.keySet()) {
			// A case-insensitive match lets the lower-cased name from find locate mixed-case
			// config keys.
			if (key.equalsIgnoreCase(pluginName))
				return plugins.get(key);
		}
		
		String message = String.format(mActivity.getString(R.string.config_not_found_plugin), pluginName);
		DialogDelegate.get().alert(mActivity).show(Dialog.builder().error(message).build());
		
		if(mLog.isErrorEnabled()) {
			String logMessage = "===================================================================\n" +
					"NOT FOUND PLUG-IN " + pluginName + "\n";
			mLog.error(logMessage + "===================================================================\n");
		}

		return null;
	}
}
