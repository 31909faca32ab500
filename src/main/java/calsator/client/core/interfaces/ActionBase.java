/*
 * Runs a flow of actions one at a time. A static list iterator holds the flow set by
 * setActionFlow. doNextAction advances it, hands the chosen ActionBase the current activity and
 * its loading text, and posts it to one shared background HandlerThread, whose callback calls
 * execute(). When the iterator runs out, or finishAction is called, the end listener fires once,
 * the loading dialog is hidden and the flow's time log is closed. Iterator, listener and time log
 * are static, so only one flow is tracked at a time.
 */
package calsator.client.core.interfaces;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import calsator.android.core.R;
import calsator.client.core.Dialog;
import calsator.client.core.DialogDelegate;
import calsator.client.core.LoadingDialog;
import calsator.client.util.LogUtils;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ActionBase {
    public static final String KEY_ERR_POLICY = "errorPolicy";
    public static final String KEY_ERR_POLICY_SKIP = "skip";
    public static final String KEY_ERR_POLICY_RETRY = "retry";
    /**
     * onPostMessage reacts only to this code, so other messages sent through sendMessage need a
     * subclass override to be handled.
     */
    private static final int EVENT_DO_NEXT_ACTION = 9999000;

    private static final Logger mLog = LoggerFactory.getLogger(ActionBase.class);
    /**
     * A single thread serves all actions. The first constructed action starts it, and every later
     * instance reuses its looper.
     */
    static final HandlerThread mHandlerThread = new HandlerThread("handlerThread", Process.THREAD_PRIORITY_BACKGROUND);

    protected Activity mActivity;
    protected final Map<String, Object> mProperties;
    private final Handler mHandler;

    private static ActionFlowEndListener mListener;
    private static ListIterator<IActionController> mIt;
    private static LogUtils.TimeLog mTimeLog;

    public interface ActionFlowEndListener {
        void onEnd();
    }

    public ActionBase(final Map<String, Object> properties) {
        mProperties = properties;

        if (!mHandlerThread.isAlive()) {
            mHandlerThread.start();
        }

        mHandler = new Handler(mHandlerThread.getLooper(), new ProcessHandler());

    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Shows a dialog only when getLoadingScreenId returns a non-zero resource id whose string is
     * not empty. setActivity must have been called first.
     */
    protected void showLoadingScreen() {
        int loadingScreenId = getLoadingScreenId();
        if (loadingScreenId != 0) {
            String loadingText = mActivity.getString(loadingScreenId);
            if (!TextUtils.isEmpty(loadingText)) {
                loading().show(LoadingDialog.builder()
                        .message(loadingText)
                        .build()
                );
            }
        }

    }

    protected void showLoadingScreen(int resId) {
        loading().show(LoadingDialog.builder()
                .message(resId)
                .build()
        );
    }

    protected void hideLoadingScreen() {
        loading().hide();
    }

    /**
     * msg goes only to the log. The dialog shows the resource text, and its exit button is built
     * with finish().
     */
    protected void alertAndFinish(int resId, String msg) {
        mLog.error("ERROR: " + String.format("%s (%s)", mActivity.getString(resId), msg));
        alert(Dialog.builder()
                .error(resId)
                .positiveText(R.string.button_exit)
                .finish()
        );
    }

    protected void alertAndProcessKill(int resId, String msg) {
        mLog.error("ERROR: " + String.format("%s (%s)", mActivity.getString(resId), msg));
        alert(Dialog.builder()
                .error(resId)
                .positiveText(R.string.button_exit)
                .processKill()
        );
    }

    protected void alert(Dialog.Builder builder) {
        alert().show(builder.build());
    }

    protected void confirm(Dialog.Builder builder) {
        confirm().show(builder.build());
    }

    protected AlertDialogBase alert() {
        return DialogDelegate.get().alert(mActivity);
    }

    protected ConfirmDialogBase confirm() {
        return DialogDelegate.get().confirm(mActivity);
    }

    protected LoadingDialogBase loading() {
        return DialogDelegate.get().loading(mActivity);
    }

    /**
     * The policy is the string form of the errorPolicy property. A null or empty map, a missing
     * key or an empty value all give retry. Example: {errorPolicy: skip} gives skip, and
     * {errorPolicy: ""} gives retry.
     */
    private String getErrorPolicy() {
        if (mProperties != null && !mProperties.isEmpty() && mProperties.containsKey(KEY_ERR_POLICY)) {
            String errPolicy = mProperties.get(KEY_ERR_POLICY).toString();
            if (TextUtils.isEmpty(errPolicy)) {
                errPolicy = KEY_ERR_POLICY_RETRY;
            }

            return errPolicy;
        }

        return KEY_ERR_POLICY_RETRY;
    }

    protected boolean isSkipErrorPolicy() {
        return getErrorPolicy().equals(KEY_ERR_POLICY_SKIP);
    }

    /**
     * The message is handled on the shared background thread through onPostMessage, not on the UI
     * thread.
     */
    protected void sendMessage(int what, Object obj) {
        Message message = mHandler.obtainMessage();
        message.what = what;
        message.obj = obj;

        mHandler.sendMessage(message);
    }

    protected void sendMessageDelayed(int what, Object obj, long delay) {
        Message message = mHandler.obtainMessage();
        message.what = what;
        message.obj = obj;

        mHandler.sendMessageDelayed(message, delay);
    }

    /**
     * An exception from execute() is logged and ends in an error dialog whose exit button kills
     * the process.
     */
    protected void onPostMessage(Message msg) {
        if (msg.what == EVENT_DO_NEXT_ACTION) {
            IActionController actionController = (IActionController) msg.obj;
            try {
                actionController.execute();
            } catch (Exception e) {
                mLog.error("ERROR : [" + actionController.getClass().getSimpleName() + "] - " + e.getMessage());
                e.printStackTrace();

                alert().show(Dialog.builder()
                        .title(R.string.button_error)
                        .message(R.string.window_unknown_error)
                        .processKill()
                        .positiveText(R.string.button_exit)
                        .build()
                );
            }
        }
    }

    public void doNextAction(Activity activity) {
        doNextAction(activity, 1);
    }

    /**
     * Calls next() moveCount times and runs the last entry reached. Example: for flow [A,B,C]
     * after A has run, moveCount 2 skips B and runs C. moveCount must not exceed the entries left.
     * With 0, nothing runs and the flow does not end.
     */
    public void doNextAction(Activity activity, int moveCount) {
        if (mIt == null) {
            mLog.error("ERROR : ACTIONFLOW ITERATOR == NULL");
            return;
        }

        // The listener is cleared after it fires, so a later end does not call it again.
        if (!mIt.hasNext()) {
            if (mListener != null) {
                mListener.onEnd();
                mListener = null;
            }

            hideLoadingScreen();

            if (mTimeLog != null) {
                mTimeLog.finish();
                mTimeLog = null;
            }
            return;
        }

        IActionController actionController = null;

        for (int i = 0; i < moveCount; i++) {
            actionController = mIt.next();
        }

        if (mTimeLog == null) {
            mTimeLog = LogUtils.start("ACTIONFLOW");
        }

        // An entry that is not an ActionBase is consumed but not executed, and nothing here
        // advances the flow past it.
        if (actionController instanceof ActionBase) {
            ActionBase action = (ActionBase) actionController;
            action.setActivity(activity);
            action.showLoadingScreen();
            sendMessage(EVENT_DO_NEXT_ACTION, actionController);
        }
    }

    /**
     * Rewinds to the start and runs the first entry whose simple class name equals actionName. The
     * iterator is left just after that entry, so a later doNextAction goes on from there. If no
     * entry matches, the flow ends as if it were exhausted.
     */
    public void doNextAction(Activity activity, String actionName) {
        if (mIt == null) {
            mLog.error("ERROR : ACTIONFLOW ITERATOR == NULL");
            return;
        }

        while (mIt.hasPrevious()) {
            mIt.previous();
        }

        while (mIt.hasNext()) {
            final IActionController actionController = mIt.next();

            if (!actionController.getClass().getSimpleName().equals(actionName)) {
                continue;
            }

            if (actionController instanceof ActionBase) {
                ActionBase action = (ActionBase) actionController;
                action.setActivity(activity);
                action.showLoadingScreen();
                sendMessage(EVENT_DO_NEXT_ACTION, actionController);
            }

            return;
        }

        if (mListener != null) {
            mListener.onEnd();
            mListener = null;
        }

        hideLoadingScreen();

        if (mTimeLog != null) {
            mTimeLog.finish();
            mTimeLog = null;
        }
    }

    /**
     * Consumes every remaining entry without running it, so a later doNextAction also sees the
     * flow as finished.
     */
    protected void finishAction() {
        if (mIt == null) {
            mLog.error("ERROR : ACTION FLOW ITERATOR == NULL");
            return;
        }

        // skip all remaining actions of the flow
        while (mIt.hasNext()) {
            IActionController actionController = mIt.next();
            if (mLog.isDebugEnabled()) mLog.debug("IGNORE ACTION : " + actionController.getClass().getSimpleName());
        }

        if (mListener != null) {
            mListener.onEnd();
            mListener = null;
        }

        hideLoadingScreen();

        if (mTimeLog != null) {
            mTimeLog.finish();
            mTimeLog = null;
        }

        if (mLog.isDebugEnabled()) mLog.debug("END ACTION FLOW");
    }

    /**
     * Subclasses return a string resource id here to get a loading message when they start. 0
     * means no message.
     */
    public int getLoadingScreenId() {
        return 0;
    }

    /**
     * The iterator walks the given list itself, not a copy. A null list leaves doNextAction and
     * finishAction logging an error and doing nothing.
     */
    public static void setActionFlow(List<IActionController> actionFlow) {
        if (actionFlow == null) {
            mIt = null;
            return;
        }

        mIt = actionFlow.listIterator();
    }

    public static void setOnActionFlowEnd(ActionFlowEndListener listener) {
        mListener = listener;
    }

    private class ProcessHandler implements Handler.Callback {

        @Override
        public boolean handleMessage(Message message) {
            onPostMessage(message);

            // Every message is reported as handled.
            return true;
        }
    }
}
