/*
 * Starts one-shot view animations: vertical slides measured in the view's own height, and alpha
 * fades. Only fadeOut changes visibility, hiding the view through its listener once the fade ends.
 */
package com.prinotra.android.YouFace;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Plain view animations for the bars and messages.
 */
public class AnimLib {
	/**
	 * The from and to arguments are never read, so every slide is vertical and runs to or from one
	 * view height below the view's place.
	 */
	public enum Direction { BOTTOM }

	// Slides the view in from its side.
	public static void flyIn(View view, int duration, Direction from) {
		// Y runs from 1 (one full view height below) to 0 (its laid-out place), so the view rises
		// into position.
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
		anim.setDuration(duration);
		view.startAnimation(anim);
	}

	// Slides the view out to its side.
	public static void flyOut(View view, int duration, Direction to) {
		// Y runs from 0 to 1, so the view sinks by its own height. Nothing here hides it
		// afterwards, so the caller decides what shows once the slide ends.
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
		anim.setDuration(duration);
		view.startAnimation(anim);
	}

	public static void fadeIn(View view, int duration) {
		Animation anim = new AlphaAnimation(0, 1);
		anim.setDuration(duration);
		view.startAnimation(anim);
	}

	// Shows the view and fades it away; it is invisible at the end.
	public static void fadeOut(final View view, int duration) {
		// Made visible first, so the fade shows even on a view an earlier fadeOut left invisible.
		view.setVisibility(View.VISIBLE);
		Animation anim = new AlphaAnimation(1, 0);
		anim.setDuration(duration);
		anim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation a) {
			}

			public void onAnimationEnd(Animation a) {
				// INVISIBLE rather than GONE keeps the view's layout space, so nothing around it
				// moves when the fade ends.
				view.setVisibility(View.INVISIBLE);
			}

			public void onAnimationRepeat(Animation a) {
			}
		});
		view.startAnimation(anim);
	}
}
