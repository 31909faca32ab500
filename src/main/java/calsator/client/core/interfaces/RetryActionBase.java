package calsator.client.core.interfaces;

import android.text.TextUtils;
import android.widget.Toast;

import calsator.android.core.R;
import calsator.client.Constants;
import calsator.client.core.CalsaTor;
import calsator.client.core.Dialog;

import java.util.HashMap;
import java.util.Map;

/**
 * An action that talks to the operations server. Its steps return result maps: the success map, or
 * an error map with the same "code" and "message" keys as the server's error. doErrorAction follows
 * the errorPolicy property: "skip" goes on to the next action, "retry" (the default) offers to run
 * this action again or to exit.
 */
public abstract class RetryActionBase extends ActionBase implements IActionController {
    private static final String KEY_CODE = "code";
    private static final String KEY_MESSAGE = "message";
    private static final String CODE_SUCCESS = "S00000";

    public RetryActionBase(Map<String, Object> properties) {
        super(properties);
    }

    protected boolean hasAuthToken() {
        return !TextUtils.isEmpty(CalsaTor.get().auth().getAuthToken(Constants.TARGET_NAME_OPERATIONS));
    }

    protected Map<String, Object> successMap() {
        return errorMap(CODE_SUCCESS, null);
    }

    protected Map<String, Object> errorMap(String code) {
        return errorMap(code, null);
    }

    protected Map<String, Object> errorMap(String code, String message) {
        Map<String, Object> map = new HashMap<>();
        map.put(KEY_CODE, code);
        map.put(KEY_MESSAGE, message);
        return map;
    }

    protected boolean isNetworkResult(Map<String, Object> result) {
        return result != null && CODE_SUCCESS.equals(result.get(KEY_CODE));
    }

    protected void doErrorAction(String code) {
        doErrorAction(errorMap(code));
    }

    /**
     * Called from the handler thread and from AsyncTasks; the dialog shows on the UI thread.
     */
    protected void doErrorAction(Map<String, Object> error) {
        if (isSkipErrorPolicy()) {
            doNextAction(mActivity);
            return;
        }

        Object code = error == null ? null : error.get(KEY_CODE);
        Object message = error == null ? null : error.get(KEY_MESSAGE);
        String text = message == null || TextUtils.isEmpty(message.toString())
                ? mActivity.getString(R.string.network_occur_error) : message.toString();
        if (code != null && !TextUtils.isEmpty(code.toString())) {
            text += " (" + code + ")";
        }

        hideLoadingScreen();
        confirm(Dialog.builder()
                .title(R.string.button_error)
                .message(text)
                .positiveText(R.string.button_retry)
                .negativeText(R.string.button_exit)
                .listener((which, dialog) -> {
                    if (which == 1) {
                        Toast.makeText(mActivity, R.string.action_retry_toast, Toast.LENGTH_SHORT).show();
                        doNextAction(mActivity, getClass().getSimpleName());
                    } else {
                        mActivity.finishAffinity();
                    }
                }));
    }
}
