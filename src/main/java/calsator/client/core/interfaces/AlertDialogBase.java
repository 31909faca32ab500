/*
 * Base for the app's alert dialog. Subclasses implement show(Dialog), and every other overload
 * packs its title, message, listener and optional theme into a Dialog through the builder and
 * passes it on. finish and processKill first hide the loading dialog of the same activity, then
 * finish the activity stack or kill the process. setActivity retargets all later calls to another
 * activity.
 */
package calsator.client.core.interfaces;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import calsator.client.core.Dialog;
import calsator.client.core.DialogDelegate;
import calsator.client.core.listener.OnResultListener;
import calsator.client.util.DeviceUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AlertDialogBase {
    private static final Logger mLog = LoggerFactory.getLogger(AlertDialogBase.class);

    protected Activity mActivity = null;

    public AlertDialogBase(Activity activity) {
        mActivity = activity;
    }

    /**
     * title and message are string resource ids. With no activity set, the call is logged and
     * dropped before any Dialog is built.
     */
    @Deprecated
    public void show(int title, int message, OnResultListener<DialogInterface> resultListener) {
        if (mActivity == null) {
            mLog.error("ERROR: mActivity == null");
            return;
        }

        show(Dialog.builder()
                .title(title)
                .message(message)
                .listener(resultListener)
                .build());
    }

    @Deprecated
    public void show(int title, String message, OnResultListener<DialogInterface> resultListener) {
        if (mActivity == null) {
            mLog.error("ERROR: mActivity == null");
            return;
        }

        show(Dialog.builder()
                .title(title)
                .message(message)
                .listener(resultListener)
                .build());
    }

    @Deprecated
    public void show(String title, int message, OnResultListener<DialogInterface> resultListener) {
        if (mActivity == null) {
            mLog.error("ERROR: mActivity == null");
            return;
        }

        show(Dialog.builder()
                .title(title)
                .message(message)
                .listener(resultListener)
                .build());
    }

    /**
     * Unlike the other three-argument overloads, this one passes straight to show(Dialog) without
     * checking for an activity.
     */
    @Deprecated
    public void show(String title, String message, OnResultListener<DialogInterface> resultListener) {
        show(Dialog.builder()
                .title(title)
                .message(message)
                .listener(resultListener)
                .build());
    }

    /**
     * The one method a subclass must supply. It displays the dialog described by the Dialog and
     * returns it as an AlertDialog.
     */
    public abstract AlertDialog show(Dialog dialog);

    /**
     * theme is handed to the builder's type() setting.
     */
    @Deprecated
    public void show(int title, int message, OnResultListener<DialogInterface> resultListener, int theme) {
        if (mActivity == null) {
            mLog.error("ERROR: mActivity == null");
            return;
        }

        show(Dialog.builder()
                .title(title)
                .message(message)
                .type(theme)
                .listener(resultListener)
                .build());
    }

    @Deprecated
    public void show(int title, String message, OnResultListener<DialogInterface> resultListener, int theme) {
        if (mActivity == null) {
            mLog.error("ERROR: mActivity == null");
            return;
        }

        show(Dialog.builder()
                .title(title)
                .message(message)
                .type(theme)
                .listener(resultListener)
                .build());
    }

    @Deprecated
    public void show(String title, int message, OnResultListener<DialogInterface> resultListener, int theme) {
        if (mActivity == null) {
            mLog.error("ERROR: mActivity == null");
            return;
        }

        show(Dialog.builder()
                .title(title)
                .message(message)
                .type(theme)
                .listener(resultListener)
                .build());
    }

    /**
     * The listener ignores which button was pressed and always calls finish(), so any answer
     * closes the activity.
     */
    @Deprecated
    public void showAndFinish(int title, int messageRes) {
        show(Dialog.builder()
                .title(title)
                .message(messageRes)
                .listener((which, dlg) -> {
                    finish();
                }).build());
    }

    @Deprecated
    public void showAndFinish(int title, String messageStr) {
        show(Dialog.builder()
                .title(title)
                .message(messageStr)
                .listener((which, dlg) -> {
                    finish();
                }).build());
    }

    @Deprecated
    public void showAndFinish(String titleStr, int messageRes) {
        show(Dialog.builder()
                .title(titleStr)
                .message(messageRes)
                .listener((which, dlg) -> {
                    finish();
                }).build());
    }

    @Deprecated
    public void showAndFinish(String titleStr, String messageStr) {
        show(Dialog.builder()
                .title(titleStr)
                .message(messageStr)
                .listener((which, dlg) -> {
                    finish();
                }).build());
    }

    /**
     * Hides the activity's loading dialog if it is showing, then calls finishAffinity. That
     * finishes this activity and those below it in the task that share its affinity. Without an
     * activity, only an error is logged.
     */
    protected void finish() {
        if (mActivity == null) {
            mLog.error("ERROR: mActivity == null");
            return;
        }

        if(DialogDelegate.get().loading(mActivity).isShowing()) {
            DialogDelegate.get().loading(mActivity).hide();
        }

        mActivity.finishAffinity();
    }

    /**
     * Does the same loading-dialog cleanup as finish, then hands the activity to
     * DeviceUtils.processKill.
     */
    protected void processKill() {
        if (mActivity == null) {
            mLog.error("ERROR: mActivity == null");
            return;
        }

        if(DialogDelegate.get().loading(mActivity).isShowing()) {
            DialogDelegate.get().loading(mActivity).hide();
        }

        DeviceUtils.processKill(mActivity);
    }

    /**
     * Later shows and the finish and kill steps use this activity.
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }
}
