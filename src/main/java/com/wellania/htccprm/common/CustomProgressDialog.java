/*
 * Transparent, untitled progress dialog showing a frame animation and an optional message, kept as
 * one shared instance behind static showDialog and hideDialog. showDialog builds the instance
 * lazily on the activity from CalsaTor's window and does nothing when there is none. Dismissing
 * clears the shared reference, so the next showDialog builds a new dialog on the current activity.
 * hide only stops the animation and keeps the instance.
 */
package com.wellania.htccprm.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellania.htccprm.MainActivity;
import com.wellania.htccprm.R;

import calsator.client.core.CalsaTor;

public class CustomProgressDialog extends Dialog {

    private TextView mTextMsg;
    private ImageView mImgView;
    private AnimationDrawable mAniFrame = null;
    private static CustomProgressDialog mDialog = null;

    /**
     * Uses MainActivity's class name, so these log lines appear under that tag.
     */
    private static final String TAG = MainActivity.class.getName();

    public static void showDialog(boolean cancelable, String msg){
        Log.d(TAG, "!!!!! MainActivity.showWaitingDialog !!!!!");
        if (mDialog == null && CalsaTor.get().window().getActivity() != null) {
            mDialog = new CustomProgressDialog(CalsaTor.get().window().getActivity());

        }
        if (mDialog == null) {
            return;
        }

        // Set on every call, overriding the constructor's non-cancelable default.
        mDialog.setCancelable(cancelable);
        mDialog.show(msg);
    }

    public static void hideDialog(){
        Log.d(TAG, "!!!!! MainActivity.hideWaitingDialog !!!!!");
        // Calls dismiss rather than hide, so the overridden dismiss drops the shared instance.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public CustomProgressDialog(Context context) {
        super(context);

        // 다이얼로그 제목을 안보이게...
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // 다이얼로그 배경을 투명하게
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The content comes after requestFeature because Android requires window features to be
        // requested before content is added.
        setContentView(R.layout.custom_dialog_progress);

        mImgView = (ImageView) findViewById(R.id.iv_progress);
        mTextMsg = (TextView) findViewById(R.id.tv_progress_msg);
        mImgView.setBackgroundResource(R.drawable.loading_animation);
        // The cast requires loading_animation to be an animation-list drawable.
        mAniFrame = (AnimationDrawable) mImgView.getBackground();

        setCancelable(false);
    }

    private void stopAniFrame() {
        if (mAniFrame != null) {
            mAniFrame.stop();
        }
    }

    @Override
    public void show(){
        try {
            mAniFrame.start();
            // Clears any message left over from an earlier show(String) on the same instance.
            mTextMsg.setText(null);
            super.show();
        } catch (Exception e) {
            Log.e("Set Loading Iamge Fail", e.getMessage());
        }
    }

    public void show(String msg){
        try {
            mAniFrame.start();
            mTextMsg.setText(msg);
            super.show();
        } catch (Exception e) {
            Log.e("Set Loading Iamge Fail", e.getMessage());
        }
    }

    @Override
    public void hide(){
        try {
            stopAniFrame();
            super.hide();
        } catch (Exception e) {
            Log.e("Dialog Hide Fail", e.getMessage());
        }
    }

    @Override
    public void dismiss(){
        try {
            stopAniFrame();
            super.dismiss();

            // Reset only after super.dismiss succeeds; if that throws, the old instance stays
            // shared.
            mDialog = null;
        } catch (Exception e) {
            Log.e("Dialog Hide Fail", e.getMessage());
        }
    }
}
