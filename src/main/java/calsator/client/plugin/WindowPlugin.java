/*
 * Dispatches window actions, named by string, to DAPWindow calls, reading positional string
 * arguments from the PluginData and writing results or errors back into it. Simple actions set
 * their result before execute returns. Confirm and the two popup actions switch the context into
 * async mode and deliver their outcome later from a callback through asyncEvaluateJavascript with
 * the action name. Arguments are checked by count or by the null-or-empty helper before use, and a
 * bad argument list is reported with setInvalidParamError and an early return.
 */
package calsator.client.plugin;

import android.app.Activity;
import android.content.DialogInterface;

import calsator.client.core.Dialog;
import calsator.client.core.LoadingDialog;
import calsator.client.core.interfaces.PluginBase;
import calsator.client.core.listener.OnResultListener;
import calsator.client.deviceapis.DAPWindow;
import calsator.client.window.WindowParams;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowPlugin extends PluginBase {
    private static final Logger mLog = LoggerFactory.getLogger(WindowPlugin.class);

    private static final String ACTION_ALERT = "alert";
    private static final String ACTION_CONFIRM = "confirm";
    private static final String ACTION_SHOW_LOADING = "showLoadingScreen";
    private static final String ACTION_HIDE_LOADING = "hideLoadingScreen";
    private static final String ACTION_SHOW_WEB_POPUP = "showNativeWebPopup";
    private static final String ACTION_SHOW_NATIVE_POPUP = "showNativePopup";
    private static final String ACTION_GO_WEBWINDOW = "goToBizappWindow";
    private static final String ACTION_GO_NATIVEWINDOW = "goToNativeWindow";
    private static final String ACTION_GO_BACK = "goBack";
    private static final String ACTION_CANGO_BACK= "canGoBack";
    private static final String ACTION_EXIT = "exitApp";
    private static final String ACTION_IS_FULLSCREEN = "isFullscreen";
    private static final String ACTION_FULLSCREEN = "fullscreen";
    private static final String ACTION_ORIENTATION = "orientation";
    private static final String ACTION_CLEAR_HISTORY = "clearHistory";

    public WindowPlugin(Activity activity) {
        super(activity);
    }

    /**
     * Combines both checks: true if the array is null, is longer than length, or has a null or
     * empty entry among its first length positions.
     */
    private boolean isNull(String[] params, int length) {
        if (isNullParams(params, length))
            return true;
        if (isNullParamChild(params, length))
            return true;
        return false;
    }

    /**
     * True when params is null or holds more than length entries; an array shorter than length
     * passes here and is left to isNullParamChild.
     */
    private boolean isNullParams(String[] params, int length) {
        if (params == null || params.length > length)
            return true;
        return false;
    }

    /**
     * Returns true at the first null or empty string among the first length positions, and a
     * position past the end of the array counts as null, so ["win"] with length 2 gives true.
     * params itself must not be null, because its length is read.
     */
    private boolean isNullParamChild(String[] params, int length) {
        String param;
        for (int i = 0; i < length; i++) {
            param = i < params.length ? params[i] : null;
            if (param == null)
                return true;
            if (param.length() == 0)
                return true;

        }
        return false;
    }

    /**
     * Any exception from indexing or parsing is swallowed, so an absent, null or non-numeric entry
     * gives 0: with ["main","app"] and position 2 the index is out of range and the result is 0,
     * while ["main","app","3"] yields 3.
     */
    private int extractAnimation(String[] params, int position) {
        int result = 0;

        try {
            result = Integer.parseInt(params[position]);
        } catch (Exception e) {
            // missing or invalid value: no animation
        }

        return result;
    }

    @Override
    public void execute(String action, PluginData callbackContext) throws Exception {
        // Assumed non-null, because several branches read params.length directly.
        String[] params = callbackContext.getParams();

        switch (action) {
            case ACTION_EXIT: DAPWindow.exitApp(getActivity()); break;
            case ACTION_HIDE_LOADING: DAPWindow.hideLoadingScreen(mActivity); break;
            case ACTION_CLEAR_HISTORY: DAPWindow.clearHistory(getActivity()); break;
            case ACTION_IS_FULLSCREEN:
                callbackContext.setResultData(DAPWindow.isFullscreen(mActivity));
                break;
            case ACTION_ORIENTATION:
                callbackContext.setResultData(DAPWindow.orientation(mActivity));
                break;
            case ACTION_GO_BACK:
                DAPWindow.goBack(getActivity());
                break;
            case ACTION_CANGO_BACK:
                // Result code 1 maps to true and any other code to false.
                DAPWindow.canGoBack(getActivity(), (result, msg) -> {
                    callbackContext.setResultData(result == 1);
                });
                break;
            case ACTION_ALERT:
                // Exactly two arguments are accepted, title then message; any other count is
                // rejected before a dialog is built.
                if (params.length == 2) {
                    DAPWindow.alert(mActivity, Dialog.builder()
                            .title(params[0])
                            .message(params[1])
                            .build());
                } else {
                    callbackContext.setInvalidParamError();
                    return;
                }
                break;
            case ACTION_CONFIRM:
                // Async mode is set before the arguments are checked, so every path in this
                // branch, including the invalid-argument one, ends by calling
                // asyncEvaluateJavascript with the action.
                callbackContext.setAsyncMode();
                // Shared by both dialog variants; a code other than 1 or 0 becomes an execute
                // error, and the outcome is then pushed to script.
                OnResultListener<DialogInterface> listener = (result, msg) -> {
                    // 1: confirmed, 0: cancelled
                    switch (result) {
                        case 1: callbackContext.setResultData(true); break;
                        case 0: callbackContext.setResultData(false); break;
                        default: callbackContext.setExecuteError(); break;
                    }
                    callbackContext.asyncEvaluateJavascript(action);
                };
                // One argument is the message alone, and two are title then message.
                if (params.length == 1){
                    DAPWindow.confirm(mActivity, Dialog.builder()
                            .message(params[0])
                            .listener(listener)
                            .build());
                }
                else if (params.length == 2){
                    DAPWindow.confirm(mActivity, Dialog.builder()
                            .title(params[0])
                            .message(params[1])
                            .listener(listener)
                            .build());
                } else {
                    callbackContext.setInvalidParamError();
                    callbackContext.asyncEvaluateJavascript(action);
                }
                break;
            case ACTION_FULLSCREEN:
                // The argument is compared case-insensitively with "true", so "TRUE" turns
                // fullscreen on and any other non-empty text, such as "yes", turns it off; a
                // missing or empty argument is rejected.
                String target = params.length > 0 ? params[0] : null;
                if (target == null || target.length() == 0) {
                    callbackContext.setInvalidParamError();
                    return;
                }
                DAPWindow.fullscreen(mActivity, target.equalsIgnoreCase("true"));
                break;
            case ACTION_SHOW_LOADING:
                // The message is optional; with no arguments the loading dialog gets a null
                // message.
                DAPWindow.showLoadingScreen(mActivity, LoadingDialog.builder()
                        .message(params.length > 0 ? params[0] : null)
                        .build());
                break;
            case ACTION_GO_WEBWINDOW:
                // Accepts two or three arguments: window name, bizapp name and an optional
                // animation number that defaults to 0.
                if (params.length < 2 || params.length > 3) {
                    callbackContext.setInvalidParamError();
                    return;
                } else {
                    String windowName   = params[0];
                    String bizappName   = params[1];
                    int animation       = extractAnimation(params, 2);

                    // showWindow reports failure by returning false, which is turned into an
                    // execute error.
                    if (!DAPWindow.showWindow(WindowParams.builder()
                            .windowName(windowName)
                            .bizapp(bizappName)
                            .animation(animation)
                            .build())) callbackContext.setExecuteError();
                    break;
                }
            case ACTION_GO_NATIVEWINDOW:
                // Window name and parameter must be non-empty; a third entry, if present, is read
                // as the animation, and later entries are ignored.
                if (isNullParamChild(params, 2)) {
                    callbackContext.setInvalidParamError();
                    return;
                } else {
                    String windowName       = params[0];
                    String popupParam       = params[1];
                    int animation           = extractAnimation(params, 2);

                    if (!DAPWindow.showWindow(WindowParams.builder()
                            .windowName(windowName)
                            .params(new String[] { popupParam })
                            .animation(animation)
                            .build())) callbackContext.setExecuteError();
                    break;
                }
            case ACTION_SHOW_WEB_POPUP:
                // Takes three or four arguments: window name, parameter, popup URL and optional
                // animation. Only the first two are also checked for null or empty text.
                if (params.length < 3 || params.length > 4) {
                    callbackContext.setInvalidParamError();
                    return;
                } else {
                    if (isNullParamChild(params, 2)) {
                        callbackContext.setInvalidParamError();
                        return;
                    }
                    String windowName   = params[0];
                    String param        = params[1];
                    String popupURL     = params[2];
                    int animation       = extractAnimation(params, 3);

                    callbackContext.setAsyncMode();
                    DAPWindow.showPopupWindow(WindowParams.builder()
                            .windowName(windowName)
                            .params(new String[] { param })
                            .url(popupURL)
                            .animation(animation)
                            .build(),
                            (result, obj) -> {
                        // Result 1 carries the popup's return value. The type checks run in this
                        // order because String and Boolean also implement Serializable and would
                        // otherwise reach the generic setter. A value of none of these types
                        // leaves no result data set, and each inner break leaves the switch.
                        switch (result) {
                            case 1:
                                if (obj instanceof String) { callbackContext.setResultData(obj.toString()); break; }
                                else if (obj instanceof JSONArray) { callbackContext.setResultData((JSONArray) obj); break; }
                                else if (obj instanceof JSONObject) { callbackContext.setResultData((JSONObject) obj); break; }
                                else if (obj instanceof Boolean) { callbackContext.setResultData((Boolean) obj); break; }
                                else if (obj instanceof Serializable) { callbackContext.setResultData((Serializable) obj); break; }
                                break;
                            default:
                                // Any other result is a failure, and obj becomes the error message
                                // when it is a String.
                                if (obj instanceof String) callbackContext.setExecuteError(obj.toString());
                                else callbackContext.setExecuteError();
                        }
                        callbackContext.asyncEvaluateJavascript(action);
                    });
                    break;
                }
            case ACTION_SHOW_NATIVE_POPUP:
                // Same argument rules as goToNativeWindow, but the window opens as a popup whose
                // return value is sent back asynchronously.
                if (isNullParamChild(params, 2)) {
                    callbackContext.setInvalidParamError();
                    return;
                } else {
                    String windowName   = params[0];
                    String param        = params[1];
                    int animation       = extractAnimation(params, 2);

                    callbackContext.setAsyncMode();
                    DAPWindow.showPopupWindow(WindowParams.builder()
                            .windowName(windowName)
                            .params(new String[] { param })
                            .animation(animation)
                            .build(),
                            (result, obj) -> {
                                // Maps the popup's return value the same way as the web popup
                                // branch, then delivers it to script.
                                switch (result) {
                                    case 1:
                                        if (obj instanceof String) { callbackContext.setResultData(obj.toString()); break; }
                                        else if (obj instanceof JSONArray) { callbackContext.setResultData((JSONArray) obj); break; }
                                        else if (obj instanceof JSONObject) { callbackContext.setResultData((JSONObject) obj); break; }
                                        else if (obj instanceof Boolean) { callbackContext.setResultData((Boolean) obj); break; }
                                        else if (obj instanceof Serializable) { callbackContext.setResultData((Serializable) obj); break; }
                                        break;
                                    default:
                                        if (obj instanceof String) callbackContext.setExecuteError(obj.toString());
                                        else callbackContext.setExecuteError();
                                }
                                callbackContext.asyncEvaluateJavascript(action);
                            });
                    break;
                }
            default:
                // Unknown action names are reported as an error.
                callbackContext.setInvalidActionError();
                return;
        }
    }
}
