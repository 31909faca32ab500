/*
 * Shows and hides a progress dialog for the loading-dialog base class, and a pending delayed show
 * suppresses a hide.
 */
package calsator.client.core.ui;

import android.app.Activity;

import calsator.client.core.LoadingDialog;
import calsator.client.core.interfaces.LoadingDialogBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalsaTorLoadingDialog extends LoadingDialogBase {

    private static final Logger mLog = LoggerFactory.getLogger(CalsaTorLoadingDialog.class);

    public CalsaTorLoadingDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void showDialog(LoadingDialog ld) {
        // The dialog is fetched again and its options applied on each call, so a repeated show
        // refreshes its settings without showing it twice.
        mLoadingDialog = getProgressDialog();
        setOptions(ld);
        if (!mLoadingDialog.isShowing()) mLoadingDialog.show();
    }

    @Override
    protected void hideDialog() {
        // a pending CODE_SHOW_DIALOG message means the hide is postponed
        boolean delayed = mHandler.hasMessages(CODE_SHOW_DIALOG);
        if (delayed) {
            if (mLog.isTraceEnabled()) mLog.trace("IGNORE HIDE DIALOG");
            return;
        }
        if (isShowing()) {
            mLoadingDialog.dismiss();
            // Clearing the field makes the next showDialog start again from getProgressDialog.
            mLoadingDialog = null;
        }
    }
}
