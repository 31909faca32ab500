/*
 * WebChromeClient that shows JavaScript alert and confirm dialogs through DialogDelegate, routes
 * prompts carrying the platform scheme to the plugin service, and handles file selection. Each
 * file chooser registers this object as the hosting CalsaTorActivity's one-shot result callback
 * and launches a system chooser. onActivityResult then hands the picked URI or URIs to the WebView
 * callback stored for that request code.
 */
package calsator.client.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import calsator.client.Constants;
import calsator.client.core.listener.OnActivityResultListener;
import calsator.client.plugin.Plugin;
import calsator.client.service.PluginService;

import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalsaTorWebChromeClient extends WebChromeClient implements OnActivityResultListener {
	private static final Logger mLog = LoggerFactory.getLogger(CalsaTorWebChromeClient.class);
	protected final Context mContext;

	/**
	 * Pending WebView callbacks: a single URI for openFileChooser and an array for
	 * onShowFileChooser; each is replaced by the next request.
	 */
	private ValueCallback<Uri> mFilePathsCallbackJellyBean;
	private ValueCallback<Uri[]> mFilePathsCallbackLollipop;
	private static final int FILE_CHOOSER_LOLLIPOP_REQ_CODE = 81;
	private static final int FILE_CHOOSER_NORMAL_REQ_CODE = 80;
	protected PluginService mPluginService;

	public CalsaTorWebChromeClient(Context context) {
		mContext = context;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		// Assumes the WebView's context is an Activity; returning true tells the WebView the
		// dialog is handled, and confirm unblocks the page.
		DialogDelegate.get().alert((Activity) view.getContext())
			.show(Dialog.builder().message(message).listener((which, dialog) -> result.confirm()).build());
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
		DialogDelegate.get().confirm((Activity) view.getContext())
			.show(Dialog.builder().message(message).cancelable(true).listener((which, dialog) -> {
				// Only button value 1 confirms; any other value cancels the JavaScript confirm.
				if (which != 1) {
					result.cancel();
				} else {
					result.confirm();
				}
			}).build());
		return true;
	}

	/**
	 * Fetched on the first prompt and then cached.
	 */
	private void loadPluginService() {
		if (mPluginService != null)
			return;

		mPluginService = CalsaTor.get().plugin();
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		loadPluginService();

		// A prompt is a plugin call only when its message starts with the scheme and defaultValue
		// is present. The text up to the first slash becomes the JS context, e.g. scheme plus
		// "camera/take" gives "camera"; with no slash the whole remainder is used.
		if (defaultValue != null && message.startsWith(Constants.SCHEME_HONE)) {
			String pluginName = message.replaceFirst(Constants.SCHEME_HONE, "");
			int slash = pluginName.indexOf("/");
			String context = slash < 0 ? pluginName : pluginName.substring(0, slash);

			try {
				JSONArray json = new JSONArray(defaultValue);
				Plugin plugin = Plugin.builder().json(json).jsContext(context).webview(view).build();
				mPluginService.execute(plugin);
				result.confirm("");
			} catch (JSONException e) {
				// The prompt is answered with an empty string on both success and bad JSON, so the
				// page's call returns; other prompts return false and get the WebView's default
				// handling.
				result.confirm("");
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}

	public void openFileChooser(ValueCallback<Uri> uploadMessage, String acceptType) {
		openFileChooser(uploadMessage, acceptType, null);
	}

	@Override
	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		if (mContext == null) {
			if (mLog.isErrorEnabled()) {
				mLog.error("ERROR: mContext == null");
			}
			return;
		}

		Activity activity = (Activity) mContext;
		mFilePathsCallbackJellyBean = uploadMsg;

		// Only a CalsaTorActivity can route the result back through setActivityResultCallback, so
		// the chooser is launched only in that case.
		if (activity instanceof CalsaTorActivity) {
			((CalsaTorActivity) activity).setActivityResultCallback(this);
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			activity.startActivityForResult(Intent.createChooser(intent, "File Chooser"), FILE_CHOOSER_NORMAL_REQ_CODE);
		}
	}

	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
		if (mContext == null) {
			if (mLog.isErrorEnabled()) {
				mLog.error("ERROR: mContext == null");
			}
			return false;
		}

		Activity activity = (Activity) mContext;
		Intent intent = fileChooserParams.createIntent();

		try {
			mFilePathsCallbackLollipop = filePathCallback;

			// Returning false for other activities tells the WebView no chooser was shown.
			if (!(activity instanceof CalsaTorActivity)) {
				return false;
			}

			((CalsaTorActivity) activity).setActivityResultCallback(this);
			activity.startActivityForResult(Intent.createChooser(intent, "File Chooser"), FILE_CHOOSER_LOLLIPOP_REQ_CODE);
		} catch (ActivityNotFoundException e) {
			// When no chooser app exists, null is delivered to the callback so the WebView
			// finishes that request.
			filePathCallback.onReceiveValue(null);
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case FILE_CHOOSER_NORMAL_REQ_CODE:
				// A cancelled result or a missing intent delivers null.
				Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
				mFilePathsCallbackJellyBean.onReceiveValue(result);
				break;

			case FILE_CHOOSER_LOLLIPOP_REQ_CODE:
				if (mFilePathsCallbackLollipop == null) {
					return;
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// parseResult turns the result code and intent into a URI array, or null when
					// cancelled.
					mFilePathsCallbackLollipop.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
				}
				break;
		}
	}
}
