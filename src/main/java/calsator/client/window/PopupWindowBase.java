/*
 * Base for windows whose content lives in a Dialog rather than in the window view itself.
 * setContentView, show and dismiss all act on the dialog. The constructor removes the title and
 * makes the background transparent, so only the content layout's own background is drawn. Size,
 * dim, animation and cancel behaviour are applied to the dialog's Window. Subclasses report
 * outcomes through mListener, which callers set with setListener.
 */
package calsator.client.window;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import calsator.android.core.R;
import calsator.client.core.listener.OnResultListener;
import calsator.client.service.WindowService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PopupWindowBase extends WindowBase {
    private static final Logger mLog = LoggerFactory.getLogger(PopupWindowBase.class);

    /**
     * Created once in the constructor, so every setter below works on the same dialog.
     */
    protected final Dialog mDialog;
    protected OnResultListener<Object> mListener;

    public PopupWindowBase(Context context, WindowService service) {
        this(context, service, -1, -1);
    }

    public PopupWindowBase(Context context, WindowService service, int width, int height) {
        super(context, service);

        mDialog = new Dialog(context);
        // requestWindowFeature must run before any content is set, which is why it comes straight
        // after construction.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (mDialog.getWindow() == null) {
            mLog.error("ERROR: mDialog.getWindow() == null");
            return;
        }

        mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    public void setFullscreen() {
        if (mDialog.getWindow() == null) {
            mLog.error("ERROR: mDialog.getWindow() == null");
            return;
        }

        // Posting to the decor view defers the resize until its message queue runs the task, after
        // the caller's current work has returned. The size is then MATCH_PARENT in both
        // directions.
        mDialog.getWindow().getDecorView().post(() -> setWindowSize(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
    }

    /**
     * Non-negative values are treated as dp and converted with dpToPixel. Negative values pass
     * through unchanged, so MATCH_PARENT (-1) and WRAP_CONTENT (-2) keep their meaning. For
     * example, setWindowSize(300, -2) gives a width of dpToPixel(300) and a height that wraps the
     * content.
     */
    public void setWindowSize(int width, int height) {
        if (mDialog.getWindow() == null) {
            mLog.error("ERROR: mDialog.getWindow() == null");
            return;
        }

        WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
        if (width > -1) {
            params.width = dpToPixel(width);
        } else {
            params.width = width;
        }
        if (height > -1) {
            params.height = dpToPixel(height);
        } else {
            params.height = height;
        }
        // Edits to the attributes object take effect only once they are set back on the window.
        mDialog.getWindow().setAttributes(params);
    }

    public void setDimAmount(float amount) {
        if (mDialog.getWindow() == null) {
            mLog.error("ERROR: mDialog.getWindow() == null");
            return;
        }

        WindowManager.LayoutParams dialogParams = mDialog.getWindow().getAttributes();
        // dimAmount applies only while FLAG_DIM_BEHIND is set. It ranges from 0, which gives no
        // dimming, to 1, which makes the background fully dark.
        dialogParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        dialogParams.dimAmount = amount;
        mDialog.getWindow().setAttributes(dialogParams);
    }

    @Deprecated
    public void setPopupView(View view) {
        mDialog.setContentView(view);
    }

    @Deprecated
    public void setPopupViewResourceId(int resourceId) {
        mDialog.setContentView(resourceId);
    }

    public void setContentView(View view) {
        mDialog.setContentView(view);
    }

    public void setContentView(int resourceId) {
        mDialog.setContentView(resourceId);
    }

    /**
     * Maps each ANI_ constant to a dialog animation style. Any other value selects style 0, which
     * turns window animation off.
     */
    @Override
    public void setWindowAnimations(int animation) {
        if (mDialog.getWindow() == null) {
            mLog.error("ERROR: mDialog.getWindow() == null");
            return;
        }

        switch (animation) {
            case ANI_FROM_LEFT:
                if (mLog.isInfoEnabled()) {
                    mLog.info("LEFT ANIMATION");
                }
                mDialog.getWindow().setWindowAnimations(R.style.HoneDialogAnimationFromLeft);
                break;
            case ANI_FROM_RIGHT:
                if (mLog.isInfoEnabled()) {
                    mLog.info("RIGHT ANIMATION");
                }
                mDialog.getWindow().setWindowAnimations(R.style.HoneDialogAnimationFromRight);
                break;
            case ANI_FROM_TOP:
                if (mLog.isInfoEnabled()) {
                    mLog.info("TOP ANIMATION");
                }
                mDialog.getWindow().setWindowAnimations(R.style.HoneDialogAnimationFromTop);
                break;
            case ANI_FROM_BOTTOM:
                if (mLog.isInfoEnabled()) {
                    mLog.info("BOTTOM ANIMATION");
                }
                mDialog.getWindow().setWindowAnimations(R.style.HoneDialogAnimationFromBottom);
                break;
            case ANI_FADE_IN:
                if (mLog.isInfoEnabled()) {
                    mLog.info("FADE-IN ANIMATION");
                }
                mDialog.getWindow().setWindowAnimations(R.style.HoneDialogAnimationFadeIn);
                break;
            default:
                if (mLog.isInfoEnabled()) {
                    mLog.info("NONE ANIMATION");
                }
                mDialog.getWindow().setWindowAnimations(0);
                break;
        }
    }

    public void setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
    }

    public Dialog getDialog() {
        return mDialog;
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public void setListener(OnResultListener<Object> listener) {
        mListener = listener;
    }
}
