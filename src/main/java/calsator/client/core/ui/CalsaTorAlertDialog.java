package calsator.client.core.ui;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import calsator.android.core.R;
import calsator.client.core.Dialog;
import calsator.client.core.interfaces.AlertDialogBase;

import java.util.concurrent.FutureTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a support AlertDialog with one button. The button reports 1 to dm.listener, a cancel
 * reports 0; either way the dialog then honours dm.finish and dm.processKill. The dialog is built
 * and shown on the UI thread whatever thread calls show; it is returned to a caller on the UI
 * thread, and to any caller of a custom view.
 */
public class CalsaTorAlertDialog extends AlertDialogBase {

    private static final Logger mLog = LoggerFactory.getLogger(CalsaTorAlertDialog.class);

    public CalsaTorAlertDialog(Activity activity) {
        super(activity);
    }

    @Override
    public AlertDialog show(Dialog dm) {
        if (mActivity == null) {
            mLog.error("ERROR: mActivity == null");
            return null;
        }

        FutureTask<AlertDialog> task = new FutureTask<>(() -> showDefault(dm));
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mActivity.runOnUiThread(task);
            // Only the caller of a custom view needs the dialog back, to dismiss it; the others go
            // on at once and get the result through dm.listener.
            if (dm.view == null) {
                return null;
            }
        }
        try {
            return task.get();
        } catch (Exception e) {
            mLog.error("ERROR: " + e.getMessage());
            return null;
        }
    }

    private AlertDialog showDefault(Dialog dm) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        if (!TextUtils.isEmpty(dm.title)) {
            builder.setTitle(dm.title);
        }
        if (!TextUtils.isEmpty(dm.message)) {
            builder.setMessage(dm.message);
        }
        builder.setCancelable(dm.cancelable);
        // A custom view brings its own buttons.
        if (dm.view != null) {
            builder.setView(dm.view);
        } else {
            String positiveBtnText = TextUtils.isEmpty(dm.positiveText) ? mActivity.getString(R.string.button_confirm) : dm.positiveText;
            builder.setPositiveButton(positiveBtnText, (dialog, which) -> {
                dialog.dismiss();
                onResult(dm, 1, dialog);
            });
            builder.setOnCancelListener(dialog -> onResult(dm, 0, dialog));
        }
        return builder.show();
    }

    private void onResult(Dialog dm, int which, android.content.DialogInterface dialog) {
        if (dm.listener != null) dm.listener.onResult(which, dialog);
        if (dm.processKill) {
            processKill();
        } else if (dm.finish) {
            finish();
        }
    }
}
