/*
 * Fades a view to transparent over 300 ms, then sets it GONE and passes the finished animator to
 * the caller's listener.
 */
package calsator.client.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class AniUtils {

	public interface AniEndListener {
		void onAnimationEnd(Animator animation);
	}

	/**
	 * Fades the view out, then calls the listener.
	 */
	public static void hide(View view, AniEndListener listener) {
		view.animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				view.setVisibility(View.GONE);
				// A null listener throws here, after the view is already gone.
				listener.onAnimationEnd(animation);
			}
		});
	}
}
