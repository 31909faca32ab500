/*
 * Base for the app's confirm dialog, built the same way as the alert base. Subclasses implement
 * show(Dialog), and each overload packs title, message, listener and either a cancelable flag or a
 * theme into a Dialog through the builder and forwards it. An int title or message is a string
 * resource id.
 */
package calsator.client.core.interfaces;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import calsator.client.core.Dialog;
import calsator.client.core.listener.OnResultListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConfirmDialogBase {
    private static final Logger mLog = LoggerFactory.getLogger(ConfirmDialogBase.class);

    protected Activity mActivity = null;

    public ConfirmDialogBase(Activity activity) {
        mActivity = activity;
    }

    /**
     * cancelable goes to the builder. Overloads with an int argument log and return when no
     * activity is set.
     */
    @Deprecated
    public void show(int title, int message, OnResultListener<DialogInterface> resultListener, boolean cancelable) {
        if (mActivity == null) {
            mLog.error("ERROR: mActivity == null");
            return;
        }

        show(Dialog.builder()
                .title(title)
                .message(message)
                .listener(resultListener)
                .cancelable(cancelable)
                .build());
    }

    @Deprecated
    public void show(int title, String message, OnResultListener<DialogInterface> resultListener, boolean cancelable) {
        if (mActivity == null) {
            mLog.error("ERROR: mActivity == null");
            return;
        }

        show(Dialog.builder()
                .title(title)
                .message(message)
                .cancelable(cancelable)
                .listener(resultListener)
                .build());
    }

    @Deprecated
    public void show(String title, int message, OnResultListener<DialogInterface> resultListener, boolean cancelable) {
        if (mActivity == null) {
            mLog.error("ERROR: mActivity == null");
            return;
        }

        show(Dialog.builder()
                .title(title)
                .message(message)
                .cancelable(cancelable)
                .listener(resultListener)
                .build());
    }

    /**
     * With both texts as plain strings, no activity check is made before forwarding.
     */
    @Deprecated
    public void show(String title, String message, OnResultListener<DialogInterface> resultListener, boolean cancelable) {
        show(Dialog.builder()
                .title(title)
                .message(message)
                .cancelable(cancelable)
                .listener(resultListener)
                .build());
    }

    /**
     * Subclasses display the dialog described by the Dialog and return it as an AlertDialog.
     */
    public abstract AlertDialog show(Dialog dialog);

    /**
     * The last int is the builder's type. cancelable is not set here, so the builder keeps its own
     * default.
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
     * Later calls to show use this activity.
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }
}
