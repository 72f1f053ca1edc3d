/*
 * Static helpers that run view animations, with no state shared between calls. showFromLeft,
 * showFromRight, slideUp and slideDown play XML animations loaded from resources, and the slide
 * helpers also change a target layout's visibility at the start or end of the slide. scrollView
 * moves a content view by the height it overflows its parent: it plays a TranslateAnimation, then
 * the private AnimationListeners calls layout so the view stays where the animation left it.
 * visibility fades a view's alpha with ViewCompat and applies the requested visibility around the
 * fade.
 */
package com.mivitra.taxi.client.core.util;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.mivitra.taxi.R;
import com.mivitra.taxi.library.util.Log;

public class AnimationUtils {

	/**
	 * Only plays the from_left_to_right resource on the view; its visibility is not touched, so a
	 * hidden view stays hidden.
	 */
	public static void showFromLeft(Context context, ViewGroup view) {
		Animation anim = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.from_left_to_right);
		view.startAnimation(anim);
	}

	public static void showFromRight(Context context, ViewGroup view) {
		Animation anim = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.from_right_to_left);
		view.startAnimation(anim);
	}

	/**
	 * target is made VISIBLE when the slide_up animation starts, so a hidden layout appears as the
	 * slide begins; view and target may be different layouts.
	 */
	public static void slideUp(Context context, ViewGroup view, final ViewGroup target) {
		Animation anim = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.slide_up);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {
				target.setVisibility(View.VISIBLE);
			}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) {}
		});
		view.startAnimation(anim);
	}

	/**
	 * target is set to GONE only when slide_down ends, so the whole slide is seen before the
	 * layout drops out of layout passes.
	 */
	public static void slideDown(Context context, ViewGroup view, final ViewGroup target) {
		Animation anim = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.slide_down);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationEnd(Animation animation) {
				target.setVisibility(View.GONE);
			}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationStart(Animation animation) {}
		});
		view.startAnimation(anim);
	}

	/**
	 * Returns true when a scroll animation was started and false when contentView is not at the
	 * end it must start from. offsetY is how far contentView overflows rlParent: a content height
	 * of 800 in a 500 parent gives 300, used as +300 (down) when isScrollDown and -300 (up)
	 * otherwise.
	 */
	public static boolean scrollView(View contentView, View rlParent, ImageView imgScroll, boolean isScrollDown) {
		int offsetY = contentView.getMeasuredHeight() - rlParent.getMeasuredHeight();
		Log.e("scrollView", "" + contentView.getMeasuredHeight() + "-" + offsetY + "-" + contentView.getBottom() + "-" + isScrollDown);
		// Only move when the view currently sits at the expected end position
		if (!isScrollDown) {
			// Scrolling up needs the view at rest, with its bottom equal to its measured height
			// (bottom 800, top 0 in the example above); otherwise nothing moves.
			if (contentView.getMeasuredHeight() - contentView.getBottom() != 0) {
				return false;
			}
			offsetY = 0 - offsetY;
		} else if (contentView.getBottom() + offsetY != contentView.getMeasuredHeight()) {
			return false;
		}
		// Only the drawing is translated, from 0 to offsetY over 200 ms; the real position change
		// happens in AnimationListeners.onAnimationEnd, which shifts the layout by the same
		// offsetY.
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0, offsetY);
		anim.setDuration(200);
		anim.setFillEnabled(true);
		AnimationListeners animationListener = new AnimationListeners(contentView, offsetY, imgScroll);
		anim.setAnimationListener(animationListener);
		contentView.startAnimation(anim);
		return true;
	}

	/**
	 * Fades alpha to 1 for VISIBLE and to 0 for any other value, over 200 ms. A view being shown
	 * is made VISIBLE at the start so the fade-in can be seen. INVISIBLE or GONE is applied only
	 * at the end, after the fade-out, and nothing is applied if the animation was cancelled.
	 */
	public static void visibility(final View view, final int visibility) {
		ViewCompat.animate(view).alpha(visibility == View.VISIBLE ? 1f : 0f).setDuration(200).setListener(new ViewPropertyAnimatorListenerAdapter() {
			private boolean cancelled = false;

			@Override public void onAnimationStart(View view) {
				if (visibility == View.VISIBLE)
					view.setVisibility(View.VISIBLE);
			}

			@Override public void onAnimationEnd(View view) {
				if (!cancelled)
					view.setVisibility(visibility);
			}

			@Override public void onAnimationCancel(View view) {
				cancelled = true;
			}
		}).start();

	}

	/**
	 * Moves the view's layout by the offset once the translation ends and blocks clicks on the image meanwhile.
	 */
	private static class AnimationListeners implements Animation.AnimationListener {

		/**
		 * The view to relayout, the vertical shift to apply, and the image whose clicks are
		 * blocked while the animation runs.
		 */
		View view;
		int offsetY;
		ImageView imageView;

		AnimationListeners(View view, int offsetY, ImageView imageView) {
			this.view = view;
			this.offsetY = offsetY;
			this.imageView = imageView;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Shifts top and bottom by offsetY and keeps left and right: a top of -300 and bottom
			// of 500 with offsetY 300 become 0 and 800.
			int[] position = new int[] {view.getLeft(), view.getTop() + offsetY, view.getRight(), view.getBottom() + offsetY};
			// Taps on the image are accepted again only here, so another scroll cannot be
			// triggered from it while one is still running.
			imageView.setClickable(true);
			view.layout(position[0], position[1], position[2], position[3]);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {
			// Disabled at the start and re-enabled in onAnimationEnd.
			imageView.setClickable(false);
		}

	}

}
