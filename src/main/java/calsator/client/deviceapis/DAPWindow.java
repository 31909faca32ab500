/*
 * Static helpers that send window and popup navigation to the window service from CalsaTor.get(),
 * dialogs and loading screens to DialogDelegate, and fullscreen, orientation and exit requests to
 * the given Activity. The deprecated overloads only pack their arguments into a WindowParams,
 * Dialog or LoadingDialog and delegate to the overload that takes that object. Methods that open
 * windows return false instead of throwing when the service call fails. Back navigation, history
 * clearing, fullscreen toggling and exit are posted to the Activity's UI thread, so they finish
 * after the method returns.
 */
package calsator.client.deviceapis;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.WindowManager;

import calsator.client.core.Dialog;
import calsator.client.core.DialogDelegate;
import calsator.client.core.CalsaTor;
import calsator.client.core.LoadingDialog;
import calsator.client.core.db.BizApp;
import calsator.client.core.listener.OnResultListener;
import calsator.client.service.WindowService;
import calsator.client.window.WindowParams;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DAPWindow {

    @Deprecated
    public static boolean goToNativeWindow(String windowName, String[] params) {
        // Packs the name and parameters into a WindowParams and returns whatever showWindow
        // returns.
        return showWindow(
                WindowParams
                        .builder()
                        .params(params)
                        .windowName(windowName)
                        .build());
    }

    @Deprecated
    public static boolean goToBizappWindow(String windowName, String bizappId) {
        // Goes through showBizapp so the biz app id is checked before the window opens.
        return showBizapp(
                WindowParams
                        .builder()
                        .bizapp(bizappId)
                        .windowName(windowName)
                        .build());
    }

    /**
     * Biz App Window 열기
     */
    public static boolean showBizapp(WindowParams windowParams) {
        BizApp bizAppMeta = null;
        try {
            // The biz app id is looked up through the resource service; a lookup that throws or
            // finds nothing ends the call with false and opens no window.
            bizAppMeta = CalsaTor.get().resource().bizApp(windowParams.bizappId());
        } catch (Exception e) {
            log.error("ERROR: " + e.getMessage());
            return false;
        }

        if (bizAppMeta == null) {
            return false;
        }

        // The metadata serves only as an existence check; the window opens with the caller's
        // unchanged parameters.
        return showWindow(windowParams);
    }

    /**
     * Window 열기
     */
    public static boolean showWindow(WindowParams windowParams) {
        try {
            // Any exception, including one caused by a null window service, is caught and becomes
            // false; true means only that the call returned without throwing.
            CalsaTor.get().window().showWindow(windowParams);
            return true;
        } catch (Exception e) {
            log.error("ERROR: " + e.getMessage());
            return false;
        }
    }

    @Deprecated
    public static boolean showNativePopup(String windowName, String[] params, OnResultListener<Object> handler) {
        return showPopupWindow(
                WindowParams.builder()
                        .params(params)
                        .windowName(windowName)
                        .build(),
                handler);
    }

    @Deprecated
    public static boolean showNativeWebPopup(String windowName, String url, String[] params, OnResultListener<Object> handler) {
        // Same as showNativePopup, except the URL is also set on the parameters.
        return showPopupWindow(
                WindowParams.builder()
                        .params(params)
                        .url(url)
                        .windowName(windowName)
                        .build(),
                handler);
    }

    public static boolean showPopupWindow(WindowParams windowParams, OnResultListener<Object> handler) {
        try {
            // The handler is passed to the service; when this call throws, the method returns
            // false and the handler is not invoked here.
            CalsaTor.get().window().showPopupWindow(windowParams, handler);
            return true;
        } catch (Exception e) {
            log.error("ERROR: " + e.getMessage());
            return false;
        }
    }

    /**
     * 이전 페이지로 이동<br/>
     */
    public static void goBack(Activity activity) {
        WindowService windowService = CalsaTor.get().window();
        // Binding windowService::goBack to a null receiver would throw NullPointerException right
        // here, so the null case is logged and the call skipped.
        if (windowService == null) {
            log.error("ERROR: window service == null");
            return;
        }

        // Only posts the request, so navigation happens after this method returns.
        activity.runOnUiThread(windowService::goBack);
    }

    public static void clearHistory(Activity activity) {
        WindowService windowService = CalsaTor.get().window();
        if (windowService == null) {
            log.error("ERROR: window service == null");
            return;
        }

        activity.runOnUiThread(windowService::clearHistory);
    }

    public static void canGoBack(Activity activity, OnResultListener<Object> handler) {
        WindowService windowService = CalsaTor.get().window();
        if (windowService == null) {
            log.error("ERROR: window service == null");
            // Without a service, the handler runs at once on the caller's thread; otherwise it
            // runs later on the UI thread.
            handler.onResult(0, null);
            return;
        }

        activity.runOnUiThread(() -> {
            // Code 1 means back navigation is possible, and code 0 means it is not.
            if (windowService.canGoBack()) {
                handler.onResult(1, null);
            } else {
                handler.onResult(0, null);
            }
        });
    }

    @Deprecated
    public static void alert(Activity activity, String title, int message) {
        // The deprecated alert overloads only place title and message into a Dialog and call
        // alert(Activity, Dialog).
        alert(activity, Dialog.builder()
                .title(title)
                .message(message)
                .build());
    }

    @Deprecated
    public static void alert(Activity activity, int title, int message) {
        alert(activity, Dialog.builder()
                .title(title)
                .message(message)
                .build());
    }

    @Deprecated
    public static void alert(Activity activity, String title, String message) {
        alert(activity, Dialog.builder()
                .title(title)
                .message(message)
                .build());
    }

    public static void alert(Activity activity, Dialog dialog) {
        // Gets the alert presenter for this activity from DialogDelegate and shows the given
        // dialog with it.
        DialogDelegate.get().alert(activity).show(dialog);
    }

    @Deprecated
    public static void confirm(Activity activity, int title, int message, final OnResultListener<DialogInterface> handler) {
        // The deprecated confirm overloads also attach the handler to the Dialog as its listener
        // before delegating to confirm(Activity, Dialog).
        confirm(activity, Dialog.builder()
                .title(title)
                .message(message)
                .listener(handler)
                .build());
    }

    @Deprecated
    public static void confirm(Activity activity, String title, int message, final OnResultListener<DialogInterface> handler) {
        confirm(activity, Dialog.builder()
                .title(title)
                .message(message)
                .listener(handler)
                .build());
    }

    @Deprecated
    public static void confirm(Activity activity, String title, String message, final OnResultListener<DialogInterface> handler) {
        confirm(activity, Dialog.builder()
                .title(title)
                .message(message)
                .listener(handler)
                .build());
    }

    public static void confirm(Activity activity, Dialog dialog) {
        DialogDelegate.get().confirm(activity).show(dialog);
    }

    /**
     * Loading Screen 보여줌
     */
    @Deprecated
    public static void showLoadingScreen(Activity activity, int messageId) {
        // Wraps the message in a LoadingDialog and shows it with the activity's loading presenter,
        // as the LoadingDialog overload does.
        DialogDelegate.get().loading(activity).show(LoadingDialog.builder().message(messageId).build());
    }

    /**
     * Loading Screen 보여줌
     */
    @Deprecated
    public static void showLoadingScreen(Activity activity, String message) {
        DialogDelegate.get().loading(activity).show(LoadingDialog.builder().message(message).build());
    }

    /**
     * Loading Screen 보여줌
     */
    public static void showLoadingScreen(Activity activity, LoadingDialog dialog) {
        DialogDelegate.get().loading(activity).show(dialog);
    }

    /**
     * Loading Screen 닫음
     */
    public static void hideLoadingScreen(Activity activity) {
        // Hiding goes through the same loading presenter that DialogDelegate gives for this
        // activity.
        DialogDelegate.get().loading(activity).hide();
    }

    /**
     * Fullscreen을 켜거나 끕니다.
     */
    public static void fullscreen(Activity activity, boolean on) {
        activity.runOnUiThread(() -> {
            // The attributes are read and changed on the UI thread so that the read, change and
            // write happen as one step there.
            WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();

            if (on) {
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            } else {
                // Clears only the fullscreen bit and leaves every other window flag as it was.
                attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            // Writing attrs back through setAttributes is what makes the window apply the changed
            // flag.
            activity.getWindow().setAttributes(attrs);
        });
    }

    /**
     * 현재 Fullscreen인지 아닌지 확인합니다.
     */
    public static boolean isFullscreen(Activity activity) {
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        // A mask test: flags that contain FLAG_FULLSCREEN along with other bits still give true.
        // This runs on the caller's thread, so it may not yet reflect a fullscreen change that is
        // still queued.
        return (attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    /**
     * 세로화면 모드인지 가로화면 모드인지 반환<br>
     */
    public static int orientation(Activity activity) {
        Configuration configuration = activity.getResources().getConfiguration();
        // Returns the Configuration orientation constant, such as ORIENTATION_PORTRAIT or
        // ORIENTATION_LANDSCAPE.
        return configuration.orientation;
    }

    /**
     * 앱 종료
     */
    public static void exitApp(Activity activity) {
        // finish closes this activity, and only after the UI thread runs the posted call.
        activity.runOnUiThread(activity::finish);
    }

}
