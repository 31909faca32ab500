/*
 * Double-press-to-exit handler: the first back press shows a hint and starts a timer, and a second
 * press within the delay dismisses the hint and finishes the activity. The hint is a Snackbar on
 * the given view, or a Toast when no view was supplied.
 */
package calsator.client.core;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Toast;

import calsator.android.core.R;
import calsator.client.core.listener.OnBackPressedListener;

class CalsaTorBackPressedListener implements OnBackPressedListener {
	private final Activity mActivity;

	/**
	 * The delay is in milliseconds and can be changed with setPressedDelay.
	 */
	private int mPressedDelay = 2000;
	private long mBackkeyPressedTime = 0;
	private Toast mToast;
	private Snackbar mSnackbar;

	private View mView;

	public CalsaTorBackPressedListener(Activity activity) {
		mActivity = activity;
	}

	public CalsaTorBackPressedListener(Activity activity, View view) {
		this(activity);
		mView = view;
	}

	@Override
	public void onBackPressed() {
		// For example, with a first press at 10000 and a delay of 2000, a press at 11500 finishes
		// the activity, while one at 12500 counts as a new first press and restarts the window.
		if (System.currentTimeMillis() > mBackkeyPressedTime + mPressedDelay) {
			mBackkeyPressedTime = System.currentTimeMillis();
			showGuide();
			return;
		}

		if (System.currentTimeMillis() <= mBackkeyPressedTime + mPressedDelay) {
			// The hint dismissed is the one showGuide created, chosen by the same null check on
			// mView.
			if (mView == null) {
				mToast.cancel();
			} else {
				mSnackbar.dismiss();
			}
			mActivity.finish();
		}
	}

	private void showGuide() {
		if (mView != null) {
			mSnackbar = Snackbar.make(mView, R.string.activity_backkey_exit, Snackbar.LENGTH_SHORT);
			mSnackbar.show();
		} else {
			mToast = Toast.makeText(mActivity, R.string.activity_backkey_exit, Toast.LENGTH_SHORT);
			mToast.show();
		}
	}

	public void setPressedDelay(int delay) {
		mPressedDelay = delay;
	}
}
