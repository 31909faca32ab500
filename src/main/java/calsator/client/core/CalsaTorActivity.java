/*
 * Abstract base activity that boots the CalsaTor platform and relays Android events to its current
 * window. onCreate sets the layout and binds the application context and foreground listener. Only
 * when the network is connected does it install the back handler and network delegate, register
 * the locale receiver and check permissions. checkPermission then starts HspTask, which runs
 * preInit, the JS dev-mode switch and postInit off the main thread. Resume, pause, back presses,
 * locale changes and soft-keyboard changes go to the window service's current window when one
 * exists, and onDestroy tears the delegates and singleton down.
 */
package calsator.client.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.fasterxml.jackson.core.type.TypeReference;

import calsator.android.core.R;
import calsator.client.actionflow.action.VerifyBizAppAction;
import calsator.client.core.interfaces.IActivity;
import calsator.client.core.interfaces.INetworkDelegate;
import calsator.client.core.interfaces.IWebView;
import calsator.client.core.listener.OnActivityResultListener;
import calsator.client.core.listener.OnBackPressedListener;
import calsator.client.core.listener.OnForegroundListener;
import calsator.client.core.listener.OnResultListener;
import calsator.client.deviceapis.DAPNetwork;
import calsator.client.domain.CalsaTorMessage;
import calsator.client.domain.MessageContainer;
import calsator.client.permission.PermissionUtils;
import calsator.client.service.WindowService;
import calsator.client.util.CookieUtils;
import calsator.client.util.DeviceUtils;
import calsator.client.util.LogUtils;
import calsator.client.util.NetUtils;
import calsator.client.window.WindowBase;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CalsaTorActivity extends AppCompatActivity implements ViewTreeObserver.OnGlobalLayoutListener, IActivity, OnForegroundListener, INetworkDelegate {
	private static final Logger mLog = LoggerFactory.getLogger(CalsaTorActivity.class);

	/**
	 * Started in onCreate and finished in HspTask.onPostExecute, so it spans layout inflation
	 * through the end of background initialisation.
	 */
	private LogUtils.TimeLog mTimeLog;

	/**
	 * Guards against adding or removing the global layout listener twice.
	 */
	private boolean mKeyboardListener;
	/**
	 * The view whose visible display frame is measured to detect the soft keyboard.
	 */
	private static final int mIdForSoftKeyboard = R.id.drawer_layout;
	private LocaleReceiver mLocaleReceiver;
	/**
	 * Last keyboard state reported, so each show or hide is signalled once per transition rather
	 * than on every layout pass.
	 */
	private boolean mKeyboardStatus = false;

	private static final String KEY_LOCKSCREEN_LOAD_OPTION = "hone_lockscreen_load_option";

	/**
	 * One-shot callback for the next onActivityResult; it is cleared after it fires.
	 */
	private OnActivityResultListener mResultCallback;
	private OnBackPressedListener mBackPressedListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getHoneLayout());

		mTimeLog = LogUtils.start("HONE SMART PLATFORM INIT");

		// Sets the application context only if none is set yet, so a later activity does not
		// replace it.
		if (CalsaTor.get().context() == null) {
			CalsaTor.get().setContext(getApplication());
		}

		CalsaTor.get().setOnForegroundListener(this);

		CookieUtils.initCookieManager();

		// With no connection an exit dialog is shown and none of the handlers, receivers or
		// initialisation below are set up.
		if (checkNetwork()) {
			mBackPressedListener = getBackPressHandler();
			CoreInterfaceBinder.setNetworkDelegate(this);
			registerLocaleReceiver();
			checkPermission();
		}
	}

	/**
	 * Starts background initialisation; reached only through checkPermission once permissions
	 * allow it.
	 */
	private void initCalsaTor() {
		HspTask.newInstance(this);
	}

	private boolean checkNetwork() {
		if (!NetUtils.isNetworkConnected(getApplicationContext())) {
			showAlertAndFinish(R.string.network_no_connectivity);
			return false;
		}
		return true;
	}

	/**
	 * Multiplies by display density and truncates, e.g. 10dp at density 2.75 gives 27.5, returned
	 * as 27.
	 */
	protected int dpToPixel(float dp) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return (int) (dp * metrics.density);
	}

	/**
	 * Background initialisation that returns false at the first failing step. The activity is held
	 * weakly so a finished activity can be collected while init is still running.
	 */
	static class HspTask extends AsyncTask<Void, Void, Boolean> {
		WeakReference<CalsaTorActivity> mWeak;

		static void newInstance(CalsaTorActivity activity) {
			// Uses the thread pool executor instead of the default serial one, so it does not
			// queue behind other AsyncTasks.
			new HspTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		HspTask(CalsaTorActivity activity) {
			mWeak = new WeakReference<>(activity);
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			CalsaTorActivity activity = mWeak.get();
			if (activity == null) {
				return false;
			}
			// Subclass hook; it runs on the background thread before preInit.
			activity.onPreInitCalsaTor();

			if (CalsaTor.get() == null) {
				if (mLog.isErrorEnabled()) {
					mLog.error("ERROR: CalsaTor.get() == NULL");
				}
				return false;
			}

			if (!CalsaTor.get().preInit(activity)) {
				if (mLog.isErrorEnabled()) {
					mLog.error("ERROR: CalsaTor <1>");
				}
				return false;
			}

			// Runs between the two init phases; because this is a background thread, setJsDevMode
			// posts its UI work through runOnUiThread.
			activity.setJsDevMode();

			if (!CalsaTor.get().postInit(activity)) {
				if (mLog.isErrorEnabled()) {
					mLog.error("ERROR: CalsaTor <2>");
				}
				return false;
			}

			// Subclass hook; like onPreInitCalsaTor, it runs on the background thread.
			activity.onPostInitCalsaTor();
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A failure is only logged, and the time log is still finished below.
			if (!result) {
				if (mLog.isErrorEnabled()) {
					mLog.error("ERROR: CalsaTor init <4>");
				}
			}

			CalsaTorActivity activity = mWeak.get();
			if (activity != null) {
				activity.mTimeLog.finish();
			}
		}
	}

	public void onForceClose() {
	}

	protected void onPreInitCalsaTor() {
	}

	protected void onPostInitCalsaTor() {
	}

	@Override
	protected void onDestroy() {
		unregisterLocaleReceiver();
		DialogDelegate.get().destroy();
		CalsaTor.get().destroy();
		destroySomeDelegate();

		// Detaches the chrome client from each WebView that is a direct child of the main layout,
		// so those WebViews stop referencing it after the activity is destroyed.
		int cnt = getMainLayout().getChildCount();
		for (int i = 0; i < cnt; i++) {
			View child = getMainLayout().getChildAt(i);
			if (child instanceof IWebView) {
				WebView webView = ((IWebView) child).getWebView();
				if (webView != null) {
					webView.setWebChromeClient(null);
				}
			}
		}

		NetworkDelegate.get().reset();
		// Removes the global layout listener only if setKeyboardListener added it.
		resetKeyboardListener();
		super.onDestroy();
	}

	/**
	 * Clears the permission dialog delegate and every core interface bound through
	 * CoreInterfaceBinder.
	 */
	private void destroySomeDelegate() {
		if (PermissionUtils.getDialogDelegate() != null) {
			PermissionUtils.setDialogDelegate(null);
		}

		CoreInterfaceBinder.destroyAll();
	}

	protected void setChromeInspector() {
		// WebView.setWebContentsDebuggingEnabled exists from API 19; on older releases this method
		// does nothing.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(true);
			if (mLog.isInfoEnabled()) {
				mLog.info("ENABLED CHROME INSPECTOR");
			}
		}
	}

	/**
	 * Subclasses may override this; the default exits on a second back press within the delay and
	 * shows its hint over the main layout.
	 */
	protected OnBackPressedListener getBackPressHandler() {
		return new CalsaTorBackPressedListener(this, getMainLayout());
	}

	protected int getHoneLayout() {
		return R.layout.hone_activity_main;
	}

	protected int getSplashLayout() {
		return R.layout.hone_splash;
	}

	@Override
	protected void onResume() {
		super.onResume();
		CookieUtils.startCookieSync();

		// onResume is forwarded to the current window only when the base layout holds exactly one
		// child.
		FrameLayout baseLayout = findViewById(R.id.base_layout);
		if (baseLayout != null && baseLayout.getChildCount() == 1)
			sendResume();
	}

	/**
	 * This is a no-op until the window service exists, for example while background init is still
	 * running.
	 */
	private void sendResume() {
		if (CalsaTor.get().window() == null) {
			return;
		}

		WindowBase window = CalsaTor.get().window().currentWindow();
		if (window != null) {
			window.onResume();
		}
	}

	@Override
	protected void onPause() {
		// Applies the same one-child check as onResume; the pause is forwarded before cookie sync
		// stops.
		FrameLayout baseLayout = findViewById(R.id.base_layout);
		if (baseLayout != null && baseLayout.getChildCount() == 1)
			sendPause();

		CookieUtils.stopCookieSync();
		super.onPause();
	}

	private void sendPause() {
		if (CalsaTor.get().window() == null) {
			return;
		}

		WindowBase window = CalsaTor.get().window().currentWindow();
		if (window != null)
			window.onPause();
	}

	private void showAlertAndFinish(@StringRes int res) {
		// The dialog's exit button finishes the activity.
		DialogDelegate.get().alert(this).show(Dialog.builder().error(res).positiveText(R.string.button_exit).finish().build());
	}

	public void setActivityResultCallback(OnActivityResultListener listener) {
		mResultCallback = listener;
	}

	/**
	 * Stores the listener, then launches; the listener receives only the next result, whatever its
	 * request code.
	 */
	@Override
	public void startActivityForResult(OnActivityResultListener listener, Intent intent, int request) {
		System.gc();
		setActivityResultCallback(listener);
		startActivityForResult(intent, request);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (mResultCallback != null) {
			mResultCallback.onActivityResult(requestCode, resultCode, data);
		}

		// Cleared on every result, so a stored callback never fires twice.
		mResultCallback = null;
	}

	/**
	 * Returns null by default, meaning no runtime permissions are required; checkPermission then
	 * starts init directly.
	 */
	protected String[] requiredPermissions() {
		return null;
	}

	@Deprecated
	protected void installShortcut(@DrawableRes int drawable, @StringRes int string) {
		final String value = "added";
		final String key = "installShortCut";

		// The "installShortCut" preference records that the broadcast was sent, so the shortcut is
		// requested at most once and only below Android O.
		String installed = CalsaTor.get().preference(key);
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
			if (TextUtils.isEmpty(installed)) {
				Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
				shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				shortcutIntent.setClassName(this, getClass().getName());
				shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				Intent intent = new Intent();
				intent.putExtra("android.intent.extra.shortcut.INTENT", shortcutIntent);
				String title = getResources().getString(string);
				intent.putExtra("android.intent.extra.shortcut.NAME", title);

				Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(this, drawable);
				intent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", icon);
				// Passing false for "duplicate" asks the launcher not to add a second icon for the
				// same intent.
				intent.putExtra("duplicate", false);
				intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
				sendBroadcast(intent);

				CalsaTor.get().setPreference(key, value);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The current window gets the first claim, and the activity's handler runs only when the
		// window returns false.
		WindowService window = CalsaTor.get().window();
		if (window != null) {
			if (window.onBackPressed()) return;
		}

		mBackPressedListener.onBackPressed();
	}

	public int getMainLayoutId() {
		return R.id.main_layout;
	}

	protected FrameLayout getMainLayout() {
		return findViewById(getMainLayoutId());
	}

	protected void setWatching(boolean watching) {
		// Looks up the VerifyBizAppAction in the action flow; if it is missing, this only logs.
		VerifyBizAppAction action = (VerifyBizAppAction) CalsaTor.get().actionflow().find(true, VerifyBizAppAction.class.getName());
		if (action == null) {
			if (mLog.isErrorEnabled()) {
				mLog.error("ERROR: not found biz get security action");
			}
			return;
		}

		if (watching) {
			action.startWatching();
		} else {
			action.stopWatching();
		}
	}

	/**
	 * Called from HspTask's background thread, which is why the inspector is enabled via
	 * runOnUiThread.
	 */
	private void setJsDevMode() {
		if (!CalsaTor.get().config().json().getLauncher().isJsDevMode()) {
			return;
		}

		runOnUiThread(this::setChromeInspector);
	}

	/**
	 * Forwards system locale changes to the current window.
	 */
	class LocaleReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
				return;
			}

			WindowService windowService = CalsaTor.get().window();
			// no window yet while the start-up flow runs
			if (windowService == null || windowService.getCurrentWindow() == null) {
				return;
			}

			windowService.getCurrentWindow().onSystemLocaleChanged();
		}
	}

	/**
	 * Idempotent; registered in onCreate and paired with unregisterLocaleReceiver in onDestroy.
	 */
	private void registerLocaleReceiver() {
		if (mLocaleReceiver != null) {
			return;
		}

		mLocaleReceiver = new LocaleReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
		registerReceiver(mLocaleReceiver, filter);
	}

	private void unregisterLocaleReceiver() {
		if (mLocaleReceiver == null) {
			return;
		}

		unregisterReceiver(mLocaleReceiver);
		// Nulled so a second unregister call returns early.
		mLocaleReceiver = null;
	}

	/**
	 * Keyboard detection is off until a subclass calls this; this class never calls it itself.
	 */
	protected void setKeyboardListener() {
		if (mKeyboardListener)
			return;
		findViewById(mIdForSoftKeyboard).getViewTreeObserver().addOnGlobalLayoutListener(this);
		mKeyboardListener = true;
	}

	protected void resetKeyboardListener() {
		if (!mKeyboardListener)
			return;
		findViewById(mIdForSoftKeyboard).getViewTreeObserver().removeOnGlobalLayoutListener(this);
		mKeyboardListener = false;
	}

	@Override
	public void onGlobalLayout() {
		WindowService windowService = CalsaTor.get().window();
		if (windowService == null) {
			return;
		}

		WindowBase window = windowService.currentWindow();
		if (window == null) {
			return;
		}

		Rect visibleFrame = new Rect();
		View contentView = findViewById(mIdForSoftKeyboard);
		Point point = DeviceUtils.windowSize(this);
		contentView.getWindowVisibleDisplayFrame(visibleFrame);
		int screenHeight = point.y;
		// The keyboard is judged by how far the visible frame's bottom sits above the window
		// height. For example, with a height of 1920 and a frame bottom of 1920 the difference is
		// 0, read as hidden; a bottom of 1120 gives 800, read as shown. Any nonzero difference
		// counts as shown.
		int heightDifference = screenHeight - visibleFrame.bottom;
		Intent intent = null;

		// Callbacks and broadcasts fire only on a state change; repeated layouts in the same state
		// return early.
		if (heightDifference == 0) {
			if (!mKeyboardStatus)
				return;
			window.onHideKeyboard();
			intent = new Intent("KeyboardWillHide");
			mKeyboardStatus = false;
		} else {
			if (mKeyboardStatus)
				return;
			window.onShowKeyboard();
			intent = new Intent("KeyboardWillShow");
			mKeyboardStatus = true;
		}

		// "KeyboardWillShow" and "KeyboardWillHide" reach only receivers in this process, through
		// LocalBroadcastManager.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onForeground() {
		if (mLog.isTraceEnabled()) {
			mLog.trace("ON FOREGROUND");
		}

		// Each return to the foreground re-runs the platform's action execution with false.
		CalsaTor.get().executeAction(this, false);
	}

	@Override
	public void post(MessageContainer container, OnResultListener<MessageContainer> listener) {
		// By default the response is parsed as a CalsaTorMessage wrapping a Map.
		DAPNetwork.asyncDoPost(this, container, listener, new TypeReference<CalsaTorMessage<Map>>() {});
	}

	@Override
	public void post(MessageContainer container, OnResultListener<MessageContainer> listener, TypeReference type) {
		DAPNetwork.asyncDoPost(this, container, listener, type);
	}

	@Override
	public void download(String url, boolean asyncDownload, OnResultListener<Object> listener) {
		// asyncDownload chooses the background download; otherwise the progress-reporting variant
		// is used.
		if (asyncDownload) {
			DAPNetwork.asyncDoDownload(this, url, listener, null);
		} else {
			DAPNetwork.doDownloadWithProgress(this, url, listener, null);
		}
	}

	/**
	 * Hook called after the permission result has been handled, once init has started or the exit
	 * alert has been shown.
	 */
	protected void onRuntimePermissionResult(boolean allGranted) {
	}

	protected void checkPermission() {
		String[] permission = requiredPermissions();
		if (permission == null || permission.length == 0) {
			initCalsaTor();
			return;
		}

		// Uses request code 1. For a window-type activity a denial shows an exit alert instead of
		// starting init; otherwise init always starts and a denial is only logged.
		PermissionUtils.checkPermissions(this, permission, 1, (requestCode, allGranted) -> {
			if (PermissionUtils.isWindowType(this)) {
				if (allGranted) {
					initCalsaTor();
				} else {
					if (mLog.isErrorEnabled()) {
						mLog.error("ERROR: PERMISSION ERROR");
					}
					showAlertAndFinish(R.string.permission_error);
				}
			} else {
				initCalsaTor();
				if (!allGranted) {
					if (mLog.isErrorEnabled()) {
						mLog.error("ERROR: PERMISSION ERROR");
					}
				}
			}

			onRuntimePermissionResult(allGranted);
		});
	}
}
