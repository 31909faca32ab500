/*
 * Shows a confirm dialog for the activity held by the base class, built from a Dialog's title,
 * message, cancelable flag and optional view. A dialog with a custom view is created, shown at
 * once and returned. Otherwise confirm and cancel buttons are added on the UI thread and null is
 * returned, so results arrive only through the Dialog's listener.
 */
package calsator.client.core.ui;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import calsator.android.core.R;
import calsator.client.core.Dialog;
import calsator.client.core.interfaces.ConfirmDialogBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalsaTorConfirmDialog extends ConfirmDialogBase {

    private static final Logger mLog = LoggerFactory.getLogger(CalsaTorConfirmDialog.class);

    public CalsaTorConfirmDialog(Activity activity) {
        super(activity);
    }

    @Override
    public AlertDialog show(Dialog dm) {
        return showDefault(dm);
    }

    private AlertDialog showDefault(Dialog dm) {
        // Without an activity no builder can be made, so callers get null, the same value the
        // button path returns.
        if (mActivity == null) {
            mLog.error("ERROR: mActivity == null");
            return null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        if (!TextUtils.isEmpty(dm.title)) {
            builder.setTitle(dm.title);
        }
        if (!TextUtils.isEmpty(dm.message)) {
            builder.setMessage(dm.message);
        }
        builder.setCancelable(dm.cancelable);
        // A custom view gets no buttons and is shown on the calling thread, and the listener is
        // never called on this path.
        if (dm.view != null) {
            builder.setView(dm.view);
            AlertDialog dialog = builder.create();
            dialog.show();
            return dialog;
        }
        // Listener codes are 1 for the positive button and 0 for the negative button or a cancel.
        mActivity.runOnUiThread(() -> {
            // Empty button texts fall back to the confirm and cancel string resources.
            String positiveBtnText = TextUtils.isEmpty(dm.positiveText) ? mActivity.getString(R.string.button_confirm) : dm.positiveText;
            String negativeBtnText = TextUtils.isEmpty(dm.negativeText) ? mActivity.getString(R.string.button_cancel) : dm.negativeText;
            builder.setPositiveButton(positiveBtnText, (dialog, which) -> {
                if (dm.listener != null) dm.listener.onResult(1, dialog);
                dialog.dismiss();
            });
            builder.setNegativeButton(negativeBtnText, (dialog, which) -> {
                if (dm.listener != null) dm.listener.onResult(0, dialog);
                dialog.dismiss();
            });
            builder.setOnCancelListener(dialog -> {if (dm.listener != null) dm.listener.onResult(0, dialog);});
            builder.show();
        });
        return null;
    }
}
