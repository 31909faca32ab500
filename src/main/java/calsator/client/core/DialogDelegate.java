package calsator.client.core;

import android.app.Activity;
import android.content.Context;

import calsator.android.core.R;
import calsator.client.core.interfaces.AlertDialogBase;
import calsator.client.core.interfaces.ConfirmDialogBase;
import calsator.client.core.interfaces.LoadingDialogBase;
import calsator.client.core.ui.CalsaTorAlertDialog;
import calsator.client.core.ui.CalsaTorConfirmDialog;
import calsator.client.core.ui.CalsaTorLoadingDialog;
import calsator.client.util.BeanUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one cached instance per dialog kind. The implementation class is chosen by a class name
 * stored in preferences, falling back to the built-in CalsaTor dialog.
 */
public class DialogDelegate {

    /**
     * Enumeration class for dialog types.
     */
    public enum DialogType {
        ALERT, CONFIRM, LOADING
    }

    /**
     * Preference keys
     */
    private static final String ALERT_DIALOG = "hone_alert_dialog_path";
    /**
     * These keys are shared with CalsaTor's preference store and are read by alert(), confirm()
     * and loading().
     */
    private static final String CONFIRM_DIALOG = "hone_confirm_dialog_path";
    private static final String LOADING_DIALOG = "hone_loading_dialog_path";

    /**
     * Instances of Dialog classes.
     */
    private AlertDialogBase mAlertDialog;
    private ConfirmDialogBase mConfirmDialog;
    private LoadingDialogBase mLoadingDialog;

    /**
     * Logger
     */
    private static final Logger mLog = LoggerFactory.getLogger(DialogDelegate.class);

    /**
     * DialogDelegate instance
     */
    private static DialogDelegate mInst;

    /**
     * Single-tone method of DialogDelegate
     *
     * @return mInst
     */
    public static DialogDelegate get() {
        // Created on first use and kept until the process ends; destroy() only drops the cached
        // dialogs.
        if (mInst == null) {
            mInst = new DialogDelegate();
        }
        return mInst;
    }

    /**
     * Constructor
     */
    private DialogDelegate() {
    }

    /**
     * Set the new class path of Dialog.
     *
     * @deprecated the context parameter is not used.
     * @see #setClassPath(DialogType, String)
     */
    @Deprecated
    public void setClassPath(Context context, DialogType dialogType, String className) {
        setClassPath(dialogType, className);
    }

    /**
     * Set the new class path of Dialog.
     *
     * @param dialogType Dialog type
     * @param className  Class name of Dialog
     */
    public void setClassPath(DialogType dialogType, String className) {
        // The stored class name is read only when no cached instance exists. It therefore takes
        // effect on the next call after destroy(), or on the first call ever.
        switch (dialogType) {
            case ALERT:
                CalsaTor.get().setPreference(ALERT_DIALOG, className);
                break;
            case CONFIRM:
                CalsaTor.get().setPreference(CONFIRM_DIALOG, className);
                break;
            case LOADING:
                CalsaTor.get().setPreference(LOADING_DIALOG, className);
                break;
            default:
                mLog.error("ERROR: UNKNOWN DIALOG TYPE");
                break;
        }
    }

    /**
     * Create an AlertDialog instance with the activity.
     *
     * @param activity
     * @return mAlertDialog
     */
    public AlertDialogBase alert(Activity activity) {
        /*
         * If the mAlertDialog is not null, set an activity to that
         * object and return it.
         */
        if (mAlertDialog != null) {
            // The cached instance is re-bound so it shows on the activity now in front, not on the
            // one it was created with.
            mAlertDialog.setActivity(activity);
            return mAlertDialog;
        }

        // null means no class name was ever stored, which is the normal case for the built-in
        // dialog.
        String className = CalsaTor.get().preference(ALERT_DIALOG);

        /*
         * If the class path is null, create mAlertDialog with CalsaTorAlertDialog.
         */
        if (className == null) {
            mAlertDialog = new CalsaTorAlertDialog(activity);
            return mAlertDialog;
        }

        /*
         * Create an AlertDialogBase instance with the given class path.
         */
        mAlertDialog = BeanUtils.instantiateClass(className, AlertDialogBase.class,
                new Class<?>[]{
                        Activity.class
                }, activity);

        /*
         * If mAlertDialog is null, means the class path is invalid. So create
         * mAlertDialog with CalsaTorAlertDialog and show a warning message pop-up.
         */
        if (mAlertDialog == null) {
            // This fallback is used when instantiation returned null. The error popup is shown on
            // the fallback itself, and the popup_invalid_classpath format takes the bad class name
            // as its argument.
            mAlertDialog = new CalsaTorAlertDialog(activity);

            String message = (String.format(activity.getResources().getString(
                    R.string.popup_invalid_classpath), className));
            // This uses the field directly because it is already cached. alert(activity) would
            // return this same instance.
            mAlertDialog.show(Dialog.builder().error(message).build());
        }

        return mAlertDialog;
    }

    /**
     * Create a ConfirmDialog instance with the activity.
     *
     * @param activity
     * @return mConfirmDialog
     */
    public ConfirmDialogBase confirm(Activity activity) {
        /*
         * If the mConfirmDialog is not null, set an activity to that
         * object and return it.
         */
        if (mConfirmDialog != null) {
            mConfirmDialog.setActivity(activity);
            return mConfirmDialog;
        }

        String className = CalsaTor.get().preference(CONFIRM_DIALOG);

        /*
         * If the class path is null, create mConfirmDialog with
         * CalsaTorConfirmDialog.
         */
        if (className == null) {
            mConfirmDialog = new CalsaTorConfirmDialog(activity);
            return mConfirmDialog;
        }

        /*
         * Create an ConfirmDialogBase instance with the given class path.
         */
        mConfirmDialog = BeanUtils.instantiateClass(className, ConfirmDialogBase.class,
                new Class<?>[]{
                        Activity.class
                }, activity);

        /*
         * If mConfirmDialog is null, means the class path is invalid. So create
         * mConfirmDialog with CalsaTorConfirmDialog and show a warning message pop-up.
         */
        if (mConfirmDialog == null) {
            mConfirmDialog = new CalsaTorConfirmDialog(activity);

            String message = (String.format(activity.getResources().getString(
                    R.string.popup_invalid_classpath), className));
            // This goes through alert(), which may create the alert dialog first. If the alert
            // class name is invalid too, that dialog shows its own error before this one.
            alert(activity).show(Dialog.builder().error(message).build());
        }

        return mConfirmDialog;
    }

    /**
     * Create a LoadingDialog instance with the activity.
     *
     * @param activity
     * @return mLoadingDialog
     */
    public LoadingDialogBase loading(Activity activity) {
        /*
         * If the mLoadingDialog is not null, set an activity to that
         * object and return it.
         */
        if (mLoadingDialog != null) {
            mLoadingDialog.setActivity(activity);
            return mLoadingDialog;
        }

        String className = CalsaTor.get().preference(LOADING_DIALOG);

        /*
         * If the class path is null, create mLoadingDialog with
         * CalsaTorLoadingDialog.
         */
        if (className == null) {
            mLoadingDialog = new CalsaTorLoadingDialog(activity);
            return mLoadingDialog;
        }

        /*
         * Create an LoadingDialogBase instance with the given class path.
         */
        mLoadingDialog = BeanUtils.instantiateClass(className, LoadingDialogBase.class,
                new Class<?>[]{
                        Activity.class
                }, activity);

        /*
         * If mLoadingDialog is null, means the class path is invalid. So create
         * mLoadingDialog with CalsaTorLoadingDialog and show a warning message pop-up.
         */
        if (mLoadingDialog == null) {
            mLoadingDialog = new CalsaTorLoadingDialog(activity);

            String message = (String.format(activity.getResources().getString(
                    R.string.popup_invalid_classpath), className));
            alert(activity).show(Dialog.builder().error(message).build());
        }

        return mLoadingDialog;
    }

    /**
     * Destroy dialogs.
     */
    public void destroy() {
        // Only the loading dialog holds an ongoing display, so it alone is freed and hidden. The
        // alert and confirm dialogs are just dropped.
        if (mLoadingDialog != null) {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.free();
                mLoadingDialog.hide();
            }
        }

        // After this, the next alert(), confirm() or loading() call reads the preference again and
        // builds a new instance.
        mAlertDialog = null;
        mConfirmDialog = null;
        mLoadingDialog = null;
    }

}
