/*
 * Shows, updates and hides a loading dialog by posting messages to a Handler on the main looper,
 * so show, hide and setProgress can be called from any thread while the dialog work runs on the UI
 * thread. ProcessHandler routes show and hide requests to the subclass's showDialog and
 * hideDialog, and routes progress values to setProgressValue. getProgressDialog and setOptions
 * build and fill the single HspProgressDialog kept in mLoadingDialog. setOptions picks the
 * horizontal or spinner layout and, for the horizontal style, creates the Unit that scales byte
 * counts for the bar. While the shared await flag is set, show requests are held back and retried.
 */
package calsator.client.core.interfaces;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import calsator.android.core.R;
import calsator.client.core.LoadingDialog;
import calsator.client.util.LocaleUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loading 다이얼로그를 표시하기 위한 유틸리티 클래스
 *
 */
public abstract class LoadingDialogBase {

    private static final Logger    mLog                 = LoggerFactory.getLogger(LoadingDialogBase.class);

    /**
     * Static, so setting it holds back show requests for every instance at once, as handled in the
     * CODE_SHOW_DIALOG case.
     */
    private static boolean         mAwait               = false;

    /**
     * Values of Message.what that ProcessHandler dispatches on; any other value is only logged as
     * an unknown event.
     */
    protected static final int     CODE_SHOW_DIALOG     = 2101;
    protected static final int     CODE_HIDE_DIALOG     = 2102;
    protected static final int     CODE_BAR_VALUE       = 2103;

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread whichever thread sent the
     * message.
     */
    protected final Handler        mHandler             = new Handler(Looper.getMainLooper(), new ProcessHandler());

    protected Activity             mActivity;
    protected HspProgressDialog    mLoadingDialog;
    /**
     * Scale for the horizontal bar. setOptions creates it for the horizontal style and clears it
     * for the spinner, and setProgressValue reads it.
     */
    protected Unit                 mUnit;

    public static void setAwait(boolean await) {
        mAwait = await;
    }

    /**
     * 로딩 다이얼로그를 생성한다.
     */
    public LoadingDialogBase(Activity activity) {
        mActivity = activity;
    }

    /**
     * 핸들러로 메시지를 전달한다.
     * @param what 메시지 ID
     * @param progress progress
     */
    protected void sendMessage(int what, long progress) {
        // The progress is boxed into a Long because Message.obj holds an object; the
        // CODE_BAR_VALUE case unboxes it again.
        Message message = new Message();
        message.what = what;
        message.obj = Long.valueOf(progress);

        mHandler.sendMessage(message);
    }

    /**
     * 핸들러로 메시지를 전달한다.
     * @param what 메시지 ID
     * @param dialog 다이얼로그
     */
    protected void sendMessage(int what, LoadingDialog dialog) {
        Message message = new Message();
        message.what = what;
        message.obj = dialog;

        mHandler.sendMessage(message);
    }

    /**
     * Creates the dialog on first use from the activity set at that moment, so a later setActivity
     * does not change a dialog that already exists. The back key cannot cancel it.
     */
    protected HspProgressDialog getProgressDialog() {
        if (mLoadingDialog == null) {
            mLoadingDialog = new HspProgressDialog(mActivity);
            mLoadingDialog.setCancelable(false);
            mLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        return mLoadingDialog;
    }

    protected int layoutId() {
        return R.layout.hone_loading_dialog;
    }

    /**
     * Expects mLoadingDialog to exist already. A caller-supplied view replaces the whole content
     * and skips style, progress and message setup. The view is set before the dialog is first
     * shown, since the dialog keeps the content it was first shown with.
     */
    protected void setOptions(LoadingDialog dialog) {
        if (dialog.view != null) {
            mLoadingDialog.setView(dialog.view);
            mLoadingDialog.show();
            return;
        }

        // A dialog that holds a caller-supplied view is replaced by a new one for the default layout.
        if (mLoadingDialog.isView() && mLoadingDialog.findViewById(R.id.loading_layout) == null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
            getProgressDialog();
        }

        // Once the default layout is set, isView() stays true, so later calls keep that view rather
        // than inflating layoutId() again.
        if (!mLoadingDialog.isView()) {
            mLoadingDialog.setView(layoutId());
        }

        // The style picks which child of loading_layout is shown and which TextView receives the
        // message; any style other than horizontal gets the spinner.
        int messageId;
        int layoutId;
        // style 1 : 가로 진행 막대
        if (dialog.style == LoadingDialog.STYLE_HORIZONTAL) {
            messageId = R.id.horizontal_message;
            layoutId = R.id.horizontal_layout;
        } else {
            messageId = R.id.spinner_message;
            layoutId = R.id.spinner_layout;
            // The spinner has no bar, so the old scale is dropped; setProgressValue then returns
            // early because the horizontal layout is hidden.
            mUnit = null;
        }

        FrameLayout layout = mLoadingDialog.findViewById(R.id.loading_layout);
        int count = layout.getChildCount();
        // Only the child whose id matches the chosen layout stays visible and all others are
        // hidden, so one style shows at a time.
        for (int i = 0; i < count; i++) {
            View view = layout.getChildAt(i);
            if (view.getId() == layoutId) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }

        if (dialog.style == LoadingDialog.STYLE_HORIZONTAL) {
            // Example: a max of 5,000,000 bytes needs one shift, so the bar's maximum becomes 4882
            // and the total reads 4.8MB.
            mUnit = new Unit(dialog.max);

            TextView percent = mLoadingDialog.findViewById(R.id.percent);
            TextView download = mLoadingDialog.findViewById(R.id.download);
            ProgressBar progressBar = mLoadingDialog.findViewById(R.id.horizontal_progress);

            percent.setText("0%");
            progressBar.setMax(mUnit.getSize(dialog.max));
            progressBar.setProgress(0);
            download.setText(mUnit.getFormat(0L));
        }

        // A null or empty message leaves whatever text the layout or an earlier show put there.
        if (!TextUtils.isEmpty(dialog.message)) {
            TextView view = mLoadingDialog.findViewById(messageId);
            view.setText(dialog.message);
        }
    }

    @Deprecated
    public void show(int messageId) {
        // Deprecated overloads build a LoadingDialog through its builder and then take the same
        // queued path as show(LoadingDialog).
        show(LoadingDialog.builder().message(messageId).build());
    }

    @Deprecated
    public void show(String message) {
        show(LoadingDialog.builder().message(message).build());
    }

    @Deprecated
    public void show(int messageId, int style) {
        show(LoadingDialog.builder().message(messageId).type(style).build());
    }

    @Deprecated
    public void show(String message, int style) {
        show(LoadingDialog.builder().message(message).type(style).build());
    }

    public void show(LoadingDialog dialog) {
        sendMessage(CODE_SHOW_DIALOG, dialog);
    }

    public void hide() {
        // The null resolves to the LoadingDialog overload because a long cannot be null; the hide
        // case never reads msg.obj.
        sendMessage(CODE_HIDE_DIALOG, null);
    }

    public void setProgress(long progress) {
        sendMessage(CODE_BAR_VALUE, progress);
    }

    /**
     * Reads the dialog directly rather than through the handler, so it can still be false just
     * after show() while the show message is queued or delayed.
     */
    public boolean isShowing() {
        if (mLoadingDialog == null) {
            return false;
        }
        return mLoadingDialog.isShowing();
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void free() {
        // Drops queued show, hide and progress messages, including show requests waiting out the
        // await delay; a dialog already on screen stays open.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Any exception, such as when no dialog has been built yet, is caught and discarded, so a
     * progress update without a horizontal dialog has no effect.
     */
    protected void setProgressValue(long progress) {
        try {
            View view = mLoadingDialog.findViewById(R.id.horizontal_layout);
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }

            TextView percent = mLoadingDialog.findViewById(R.id.percent);
            TextView download = mLoadingDialog.findViewById(R.id.download);
            ProgressBar progressBar = mLoadingDialog.findViewById(R.id.horizontal_progress);

            // Example: with a max of 5,000,000 (scaled max 4882), a progress of 2,500,000 becomes
            // 2441, which gives 50% and the text 2.4MB/4.8MB.
            int value = mUnit.getSize(progress);
            int percentage = (int) ((float) value / progressBar.getMax() * 100.0f);
            progressBar.setProgress(value);
            percent.setText(String.format("%s%%", percentage));
            download.setText(mUnit.getFormat(value));

            if (mLog.isDebugEnabled()) {
                mLog.debug(String.format("PROGRESS : %s", mUnit.getFormat(value)));
            }
        } catch (Exception ignore) {
        }
    }

    protected abstract void showDialog(LoadingDialog dialog);

    protected abstract void hideDialog();

    private class ProcessHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case CODE_SHOW_DIALOG:
                    // While await is set, the request is reposted after 500 ms and checked again,
                    // until setAwait(false) or free(). A copy is sent because the Looper recycles
                    // the message being handled once dispatch returns.
                    if (mAwait) {
                        Message newMsg = new Message();
                        newMsg.what = msg.what;
                        newMsg.obj = msg.obj ;
                        mHandler.sendMessageDelayed(newMsg, 500);
                    } else {
                        showDialog((LoadingDialog) msg.obj);
                    }
                    break;

                case CODE_HIDE_DIALOG:
                    hideDialog();
                    break;

                case CODE_BAR_VALUE:
                    setProgressValue((Long) msg.obj);
                    break;

                default:
                    mLog.error("ERROR: UNKNOWN EVENT");
                    break;
            }
            // Returning true marks the message as handled.
            return true;
        }
    }

    /**
     * Shifts byte counts right by 10 bits per step, so the bar's values fit an int and the shown
     * figures carry a unit letter. The constructor counts the steps needed to bring the total to
     * at most 0x100000. getSize applies the same shift to any value. getFormat prints a scaled
     * value divided by 1024, followed by the total.
     */
    protected class Unit {
        private final String total;
        private final char unit;
        private int unitCount;

        Unit(long total) {
            long temp = total;
            // Example: 5,000,000 exceeds 1,048,576, so one shift gives 4882 and the loop stops;
            // unitCount is 1 and the letter is M.
            while (temp > 0x100000L) {
                unitCount++;
                temp >>= 10;
            }

            // The letter is one step above the shift because the shown figure is divided by 1024
            // once more, so 2000 bytes shows as 2.0KB and 500 bytes as 0.5KB.
            unit = " KMGTPE".charAt(unitCount + 1);
            this.total = String.format(LocaleUtils.getLocale(), "%.1f%cB", (float) getSize(total) / 1024f, unit);
        }

        int getSize(long value) {
            // Multiplication binds before the shift, so the value is divided by 1024 once per
            // counted step.
            return (int) (value >> 10 * unitCount);
        }

        String getFormat(long value) {
            // Expects a value already scaled by getSize: setOptions passes 0 and setProgressValue
            // passes getSize(progress).
            return String.format(LocaleUtils.getLocale(), "%.1f%cB/%s", (float) value / 1024f, unit, total);
        }
    }

    /**
     * An AlertDialog that remembers its content view, so findViewById searches only that view and
     * isView reports whether one was set. findViewById uses mView directly, so calling it before
     * any setView throws a NullPointerException.
     */
    public static class HspProgressDialog extends AlertDialog {
        private View         mView;

        protected HspProgressDialog(Context context) {
            super(context);
        }

        public void setView(int layoutResId) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            mView = inflater.inflate(layoutResId, null);
            super.setView(mView);
        }

        @Override
        public void setView(View view) {
            mView = view;
            super.setView(mView);
        }

        @Override
        public <T extends View> T findViewById(int id) {
            return mView.findViewById(id);
        }

        public boolean isView() {
            return mView != null;
        }
    }

}
