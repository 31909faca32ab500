/*
 * Places a touch-absorbing splash view on top of an activity's base FrameLayout, then removes it
 * after an AniUtils.hide animation. showSplash records the activity and adds the inflated view
 * tagged with TAG as the newest child. hideSplash then runs on that activity's UI thread, checks
 * only the topmost child, and removes it once the animation ends. hideSplash does nothing unless
 * showSplash has recorded an activity first, so the two must be called in that order.
 */
package com.wellania.htccprm.manager;

import android.animation.Animator;
import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.wellania.htccprm.R;
import com.wellania.htccprm.application.MainApp;

import calsator.client.util.AniUtils;

public class SplashManager {

    private static final String TAG = SplashManager.class.getName();

    private static SplashManager mInstance = null;

    /**
     * Set by showSplash and reset to null once the splash view has been removed; while it is null,
     * hideSplash is a no-op.
     */
    private Activity mActivity = null;

    /**
     * Creates the shared instance lazily on first use; WebViewManager reaches hideSplash through
     * this same instance.
     */
    public static SplashManager getInstance() {
        if (mInstance == null) {
            mInstance = new SplashManager();
        }
        return mInstance;
    }

    public void showSplash(Activity activity) {
        if (activity != null) {
            try {
                mActivity = activity;

                FrameLayout layout = (FrameLayout) activity.findViewById(R.id.base_layout);

                RelativeLayout rlayout = (RelativeLayout) LayoutInflater.from(MainApp.getInstance().getApplicationContext()).inflate(R.layout.view_splash, null);
                // Returning true consumes every touch, so taps never reach the page views lying
                // under the splash.
                rlayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });

                // The tag is how hideSplash tells its own view apart from any other child of
                // base_layout.
                rlayout.setTag(TAG);
                layout.addView(rlayout);
            } catch (Exception e) {
                // A failure here, such as base_layout not being a FrameLayout, is only logged;
                // mActivity stays set, so a later hideSplash still runs against that activity.
                Log.e(TAG, "Init Splash Fail", e);
            }
        }
    }

    public void hideSplash() {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final FrameLayout layout = (FrameLayout) mActivity.findViewById(R.id.base_layout);

                    // Only the last child is inspected, so if another view was added above the
                    // splash, the tag check fails and the splash stays.
                    final View splash = layout.getChildAt(layout.getChildCount() - 1);

                    String tag = (String) splash.getTag();
                    if ((tag != null) && tag.equals(TAG)) {
                        AniUtils.hide(splash, new AniUtils.AniEndListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                layout.removeView(splash);

                                // Clearing the activity makes repeated hideSplash calls harmless
                                // until showSplash runs again.
                                mActivity = null;
                            }
                        });
                    }
                }
            });
        }
    }
}
