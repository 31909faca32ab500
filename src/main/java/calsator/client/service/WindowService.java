/*
 * Keeps a stack of windows as child views of the activity's main layout, and also shows popup
 * windows, snackbars, toasts and alert dialogs. A request to show a window is posted to a handler
 * on the main looper. ProcessHandler then looks up the window's configured class, builds it by
 * reflection with the activity and this service, sets it up, checks its permissions, and adds it
 * on top of the layout with an entry animation. Back navigation first lets a web window step back
 * through its own history, then removes the topmost window with an exit animation and destroys it.
 * setActivity must run before setJson and before any layout access, because both use the activity.
 */
package calsator.client.service;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import calsator.android.core.R;
import calsator.client.configuration.WindowConfig;
import calsator.client.core.ConfigChecker;
import calsator.client.core.Dialog;
import calsator.client.core.DialogDelegate;
import calsator.client.core.CalsaTor;
import calsator.client.core.CalsaTorActivity;
import calsator.client.core.interfaces.IActivityAware;
import calsator.client.core.interfaces.IConfiguration;
import calsator.client.core.interfaces.IContextAware;
import calsator.client.core.interfaces.IService;
import calsator.client.core.interfaces.IWebView;
import calsator.client.core.listener.OnResultListener;
import calsator.client.domain.BeanInfo;
import calsator.client.permission.PermissionUtils;
import calsator.client.util.BeanUtils;
import calsator.client.util.DeviceUtils;
import calsator.client.window.PopupWindowBase;
import calsator.client.window.WebWindowBase;
import calsator.client.window.WindowBase;
import calsator.client.window.WindowParams;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowService implements IService, IContextAware, IActivityAware, IConfiguration<WindowConfig> {

	private static final Logger mLog = LoggerFactory.getLogger(WindowService.class);
	
	/**
	 * Message codes that ProcessHandler dispatches on.
	 */
	private static final int MESSAGE_CREATE_WINDOW = 2101;
	private static final int MESSAGE_TIMEOUT_LOADING = 2102;
	
	/**
	 * The handler is bound to the main looper, so window creation runs on the UI thread whichever
	 * thread calls showWindow.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper(), new ProcessHandler());
	
	/**
	 * True from the start of an exit animation until its end; hideWindowWithAnimation ignores
	 * requests while it is set.
	 */
	private boolean mAnimating;
	
	private Context mContext;
	private Activity mActivity;
	
	/**
	 * Once set, later calls to showSecurityFailAlert return at once, so the alert appears only
	 * once.
	 */
	private boolean mSecurityAlert = false;
	
	private WindowConfig mConfig;
	
	public WindowService() {}
	
	@Override
	public void onDestroy() {
		// Drops pending create and loading-timeout messages, so no window is built after the
		// service is destroyed.
		mHandler.removeCallbacksAndMessages(null);
	}
	
	@Override
	public Class<WindowConfig> getConfigClass() {
		return WindowConfig.class;
	}
	
	@Override
	public void setJson(WindowConfig json) {
		// Class names are rewritten in place before the config is stored; for example
		// ".MainWindow" with package "com.example" becomes "com.example.MainWindow".
		for(String name : json.getWindows().keySet()) {
			BeanInfo info = json.getWindows().get(name);
			
			// relative class names are resolved against the application package
			if(info != null && info.getClassName().startsWith(".")) {
				info.setClassName(mActivity.getPackageName() + info.getClassName());
			}
		}
		
		this.mConfig = json;
		
		ConfigChecker.window(mActivity, json);
	}
	
	@Override
	public WindowConfig json() {
		return this.mConfig;
	}
	
	@Override
	public void setActivity(Activity activity) {
		this.mActivity = activity;
	}
	
	@Override
	public void setContext(Context context) {
		this.mContext = context;
	}
	
	public Activity getActivity() {
		return mActivity;
	}
	
	public Context context() {
		return mContext;
	}
	
	@Deprecated
	public Context getApplicationContext() {
		return this.mContext;
	}
	
	/**
	 * Creation is deferred to the handler, so the window does not exist yet when this returns.
	 */
	public void showWindow(WindowParams windowParams) {
		Message message  = Message.obtain();
		message.what = MESSAGE_CREATE_WINDOW;
		message.obj = windowParams;
		mHandler.sendMessage(message);
	}
	
	private void createWindow(WindowParams params) {
		// An unknown window name only raises an error dialog; nothing is added to the layout.
		BeanInfo info = mConfig.find(params.windowName());
		if(info == null) {
			mLog.error("ERROR: INSTANCE WINDOW (" + params.windowName() + ")");
			
			String error = String.format(mContext.getString(R.string.config_not_found_window), params.windowName());
        	alert(Dialog.builder().error(error));
        	
			return;
		}
		
		// A failed instantiation ends the process instead of showing a dialog, unlike the
		// unknown-name case above.
		WindowBase windowBase = newInstanceWindow(info);
		if(windowBase == null) {
			mLog.error("ERROR: WINDOW CREATION FAILED (" + params.windowName() + ")");
			
			DeviceUtils.processKill(mActivity);
			
			return;
		}
		// Popup windows are refused here; they must go through showPopupWindow, which shows them
		// outside the main layout.
		if(windowBase instanceof PopupWindowBase) {
			String error = String.format(mContext.getString(R.string.popup_window_is_popupwindow), params.windowName());
        	alert(Dialog.builder().error(error));
        	
			return;
		}
		
		// The URL is loaded before properties are set and before onCreate.
		if(windowBase instanceof IWebView) {
			((IWebView)windowBase).loadUrl(params.url());
		}
		
		// The animation is stored here because showWindowWithAnimation reads it back through
		// windowAnimations.
		windowBase.setProperties(info.getProperties());
		windowBase.onCreate(mActivity, params);
		windowBase.setWindowAnimations(params.animation());
		
		// When permissions are denied the window has already been created; it is destroyed
		// unshown, and no error is reported.
		String[] permissions = windowBase.requiredPermissions();
		// With a null or empty permission list the window is shown at once.
		if (permissions != null && permissions.length != 0) {
			PermissionUtils.checkPermissions(mActivity, permissions, 0,
					(requestCode, success) -> {
						if (success) {
							showWindowWithAnimation(windowBase);
						} else {
							destroy(windowBase);
						}
					});
		} else {
			showWindowWithAnimation(windowBase);
		}
	}
	
	/**
	 * Builds the class through its (Context, WindowService) constructor, passing the activity as
	 * the context; createWindow treats a null result as failure.
	 */
	private WindowBase newInstanceWindow(BeanInfo info) {
		return BeanUtils.instantiateClass(info.getClassName(), WindowBase.class,
				new Class[] {Context.class, WindowService.class}, mActivity, this);
	}
	
	public WindowBase getCurrentWindow() {
		return currentWindow();
	}
	
	/**
	 * The topmost window is the last child; for example, with three windows it is index 2. With no
	 * children the index is -1, and ViewGroup returns null for it.
	 */
	public WindowBase currentWindow() {
		ViewGroup mainLayout = getMainLayout();
		return (WindowBase) mainLayout.getChildAt(mainLayout.getChildCount()-1);
	}
	
	@Deprecated
	public void showPluginPopupWindow(String windowName, String url, String[] params, OnResultListener<Object> callback) {
		showPopupWindow(WindowParams.builder().windowName(windowName).url(url).params(params).build(), callback);
	}
	
	/**
	 * Runs on the UI thread. On failure the listener gets result code 0 at once, with a one-field
	 * JSON object carrying the localized error text. On success the listener is attached to the
	 * popup instead.
	 */
	public void showPopupWindow(WindowParams windowParams, OnResultListener<Object> listener) {
		mActivity.runOnUiThread(() -> {
			PopupWindowBase popupWindow = showPopupWindow(windowParams);
			if(popupWindow == null) {
				String message = "{\"message\" : \"" + mContext.getString(R.string.plugin_execute_error) + "\"}";
				listener.onResult(0, message);
			} else {
				popupWindow.setListener(listener);				
			}
		});
	}
	
	/**
	 * Unlike createWindow, there is no permission check, and a null instance just fails the
	 * instanceof test and raises an alert rather than ending the process.
	 */
	private PopupWindowBase showPopupWindow(WindowParams params) {
		BeanInfo info = mConfig.find(params.windowName());
		if(info == null) {
			mLog.error("ERROR: WindowParams not found (" + params.windowName() + ")");
			
			String error = String.format(mContext.getString(R.string.config_not_found_window), params.windowName());
        	alert(Dialog.builder().error(error));
        	
			return null;
		}
		
		WindowBase windowBase = newInstanceWindow(info);
		if(!(windowBase instanceof PopupWindowBase)) {
			String error = String.format(mContext.getString(R.string.popup_window_not_popupwindow), params.windowName());
        	alert(Dialog.builder().error(error));
        	
			return null;
		}
		
		PopupWindowBase popupBase = (PopupWindowBase)windowBase;

		if(popupBase instanceof IWebView) {
			((IWebView)popupBase).loadUrl(params.url());
		}
		
		popupBase.setProperties(info.getProperties());
		popupBase.onCreate(mActivity, params);
		popupBase.setWindowAnimations(params.animation());
		popupBase.show();
		
		return popupBase;
	}
	
	public boolean goBack() {
		return onBackPressed();
	}
	
	public boolean onBackPressed() {
		// Without the main layout view, back is not handled and false is returned.
		if(mActivity.findViewById(R.id.main_layout) == null) {
			mLog.error("ERROR: main layout == null");
			return false;
		}
		
		// The top window gets the first chance: a web window that can go back in its own history
		// consumes the press.
		int windowCount = getMainLayout().getChildCount();
		final WindowBase windowBase = (WindowBase) getMainLayout().getChildAt(windowCount-1);
		
		if(windowBase instanceof IWebView) {
			IWebView webView = (IWebView)windowBase;
			if(webView.onBackPressed()) {
				return true;
			}
		}
		
		// With only one window left, false is returned so the caller handles back itself; the
		// bottom window is never removed here.
		if(windowCount > 1) {
			// Removal is posted to the layout's queue, and true is returned at once, even if an
			// exit already running makes hideWindowWithAnimation ignore this one.
			getMainLayout().post(() -> hideWindowWithAnimation(windowBase));
			return true;
		}
		
		return false;
	}
	
	public void clearHistory() {
		WindowBase windowBase = getCurrentWindow();
		if(windowBase instanceof IWebView) {
			((IWebView)windowBase).clearHistory();
		}
	}
	
	/**
	 * Mirrors onBackPressed without acting: true when the top web window has history or more than
	 * one window is stacked.
	 */
	public boolean canGoBack() {
		int windowCount = getMainLayout().getChildCount();
		final View view = getMainLayout().getChildAt(windowCount-1);
		
		if(view instanceof IWebView) {
			IWebView webView = (IWebView)view;
			if(webView.canGoBack()) {
				return true;
			}
		}

		if(windowCount > 1) {
			return true;
		}
		
		return false;
	}
	
	private void showWindowWithAnimation(WindowBase windowBase) {
		int animId = 0;
		// 1: left, 2: right, 3: top, 4: bottom, 5: fade; anything else: no animation
		switch(windowBase.windowAnimations()) {
		case WindowBase.ANI_FROM_LEFT: 
			animId = R.anim.hone_from_left_to_center;
			break;
		case WindowBase.ANI_FROM_RIGHT: 
			animId = R.anim.hone_from_right_to_center;
			break;
		case WindowBase.ANI_FROM_TOP: 
			animId = R.anim.hone_from_top_to_center;
			break;
		case WindowBase.ANI_FROM_BOTTOM: 
			animId = R.anim.hone_from_bottom_to_center;
			break;
		case WindowBase.ANI_FADE_IN: 
			animId = R.anim.hone_fade_in;
			break;
		default: break;
		}
		
		// The animation is started before addView, so it plays as the view is attached; animId 0
		// adds the window without one.
		if(animId != 0) {
			windowBase.startAnimation(AnimationUtils.loadAnimation(mContext, animId));
		}
		getMainLayout().addView(windowBase);
	}
	
	private void hideWindowWithAnimation(final WindowBase windowBase) {
		// A request during a running exit is dropped, and that window stays in the layout.
		if(mAnimating) {
			return;
		}
		
		int animId = 0;
		// 1: left, 2: right, 3: top, 4: bottom, 5: fade; anything else: no animation
		switch(windowBase.windowAnimations()) {
		case WindowBase.ANI_FROM_LEFT: 
			animId = R.anim.hone_from_center_to_left;
			break;
		case WindowBase.ANI_FROM_RIGHT: 
			animId = R.anim.hone_from_center_to_right;
			break;
		case WindowBase.ANI_FROM_TOP: 
			animId = R.anim.hone_from_center_to_top;
			break;
		case WindowBase.ANI_FROM_BOTTOM: 
			animId = R.anim.hone_from_center_to_bottom;
			break;
		case WindowBase.ANI_FADE_IN: 
			animId = R.anim.hone_fade_out;
			break;
		default: break;
		}
		
		// Without an animation the window is removed and destroyed at once.
		if(animId == 0) {
			getMainLayout().removeView(windowBase);
			destroy(windowBase);
		} else {
			Animation anim = AnimationUtils.loadAnimation(mContext, animId);
			anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					mAnimating = true;
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// Removal and destroy wait for the exit animation to end, so the window stays
					// visible while it animates out.
					getMainLayout().removeView(windowBase);
					destroy(windowBase);
					mAnimating = false;
				}
			});
			windowBase.startAnimation(anim);
		}
	}
	
	/**
	 * onDestroy runs before the WebWindowBase-specific destroy.
	 */
	private static void destroy(WindowBase windowBase) {
		// Static, so it touches no service state; it is also used for windows destroyed unshown
		// after a permission denial.
		windowBase.onDestroy();
		if(windowBase instanceof WebWindowBase) {
			((WebWindowBase)windowBase).destroy();
		}
	}
	
	public void showSnackbar(final Activity activity, final int resId) {
		showSnackbar(activity, mContext.getString(resId));
	}
	
	public void showSnackbar(final Activity activity, final String message) {
		// Both helpers post to the given activity's UI thread, so they can be called from any
		// thread. The snackbar is anchored to that activity's base_layout view.
		activity.runOnUiThread(() -> Snackbar.make(activity.findViewById(R.id.base_layout), message, Snackbar.LENGTH_SHORT).show());
	}
	
	public void showToast(final Activity activity, final int resId) {
		// The resId overloads resolve text through the stored context, not the activity passed in.
		showToast(activity, mContext.getString(resId));
	}
	
	public void showToast(final Activity activity, final String message) {
		activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
	}
	
	public void showSecurityFailAlert() {
		if(mSecurityAlert) {
			return;
		}
		
        // Apps are reset before the foreground check, so this happens even when no alert follows.
        CalsaTor.get().resource().resetApps();
        
        // In the background the process is ended without a dialog, and the flag stays unset.
        if(!DeviceUtils.isForegroundApp(mContext)) {
        	mLog.error("ERROR: RESTORE BIZAPPS (BACKGROUND)");
        	
        	DeviceUtils.processKill(mActivity);
            
        	return;
        }
        
        mSecurityAlert = true;
        
        // The single button is an exit button, and the dialog is built with processKill.
        alert(Dialog.builder().title(R.string.button_notice)
				.message(R.string.verifybizapp_forgery_app)
				.positiveText(R.string.button_exit)
				.processKill());
	}
	
	/**
	 * Returns null without an activity; the callers in this class use the result unchecked, so
	 * they require setActivity first. The activity must be a CalsaTorActivity.
	 */
	protected ViewGroup getMainLayout() {
		if(mActivity == null) {
			if(mLog.isDebugEnabled()) {
				mLog.debug("===================================================================\n"
						+ "ERROR mActivity == null\n"
						+ "===================================================================\n");
			}
			return null;
		}
		
		int mainLayoutId = ((CalsaTorActivity)mActivity).getMainLayoutId();
		return (ViewGroup) mActivity.findViewById(mainLayoutId);
	}
	
	private void alert(Dialog.Builder builder) {
		// Builds the dialog and shows it through the alert delegate bound to the current activity.
		DialogDelegate.get().alert(mActivity).show(builder.build());
	}
	
	@Override
	public boolean afterInitialization() {
		return true;
	}
	
	public boolean loadUrl(String url) {
		// Acts only on the topmost window; false means it is not a web view or there is none.
		WindowBase windowBase = currentWindow();
		if(windowBase instanceof IWebView) {
			IWebView webView = (IWebView)windowBase;
			webView.loadUrl(url);
			return true;
		}
		return false;
	}
	
	public boolean evaluateJavascript(String script) {
		// Same topmost-window rule as loadUrl, for running script in the page.
		WindowBase windowBase = currentWindow();
		if(windowBase instanceof IWebView) {
			IWebView webView = (IWebView)windowBase;
			webView.evaluateJavascript(script);
			return true;
		}
		return false;
	}
		
	private class ProcessHandler implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_CREATE_WINDOW:
				WindowParams params = (WindowParams) msg.obj;
				// Params that are null or have no window name are only logged; trace runs only on
				// non-null params.
				if(params != null && params.hasWindowName()) {
					createWindow(params);
				} else {
					mLog.error("ERROR: WINDOW PARAMS");
					if(params != null) {
						params.trace();
					}
				}
				break;
			case MESSAGE_TIMEOUT_LOADING:
				// Hides the loading dialog for the current activity.
				DialogDelegate.get().loading(mActivity).hide();
				break;
			default:
				break;
			}
			// Returns true for every code, so each message counts as handled, including unknown
			// ones.
			return true;
		}
	}
}
