/*
 * Starts simple view animations and returns them so callers can add listeners or cancel them. Both
 * fades block clicks on the view and its direct children while they run. fadeIn restores
 * clickability at the end, while fadeOut leaves the view not clickable and GONE.
 */
package com.elnorel.android.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public class AnimationUtil
{
	/**
	 * Fade out the view using the given animation time. When the fadeout finishes, changes the visibility of the view to
	 * {@link View#GONE}
	 * 
	 * @param view
	 *            the view to be animated
	 * @param fAnimationTime
	 *            the time of animation
	 */
	public static AlphaAnimation fadeOut(View view, long fAnimationTime)
	{
		final AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
		// Fill-before applies the start alpha before the animation begins.
		alphaAnim.setFillBefore(true);
		alphaAnim.setDuration(fAnimationTime);
		alphaAnim.setInterpolator(new LinearInterpolator());

		alphaAnim.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				view.setClickable(false);
				if (view instanceof ViewGroup)
				{
					for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
					{
						((ViewGroup) view).getChildAt(i).setClickable(false);
					}
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// GONE also removes the view from layout; a later fadeIn makes it visible again.
				view.setVisibility(View.GONE);
			}
		});
		view.startAnimation(alphaAnim);

		return alphaAnim;
	}

	public static AlphaAnimation fadeIn(View view, long fAnimationTime)
	{
		final AlphaAnimation alphaAnim = new AlphaAnimation(0, 1);
		alphaAnim.setFillBefore(true);
		alphaAnim.setDuration(fAnimationTime);
		alphaAnim.setInterpolator(new LinearInterpolator());
		// The view is marked INVISIBLE before the start, and onAnimationStart switches it to
		// VISIBLE when the fade begins.
		view.setVisibility(View.INVISIBLE);
		alphaAnim.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				view.setVisibility(View.VISIBLE);
				view.setClickable(false);
				if (view instanceof ViewGroup)
				{
					for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
					{
						((ViewGroup) view).getChildAt(i).setClickable(false);
					}
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Every direct child is set clickable here, whatever its state was before the
				// fade.
				view.setClickable(true);
				if (view instanceof ViewGroup)
				{
					for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
					{
						((ViewGroup) view).getChildAt(i).setClickable(true);
					}
				}
			}
		});
		view.startAnimation(alphaAnim);

		return alphaAnim;
	}

	public static RotateAnimation rotate(View view, float startDegree, float endDegree, long animationTime)
	{
		// A pivot of 0.5, 0.5 relative to the view turns it around its center. Fill-after is not
		// set, so the view returns to its original angle when the rotation ends.
		final RotateAnimation rotateAnim = new RotateAnimation(startDegree, endDegree, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnim.setDuration(animationTime);
		rotateAnim.setInterpolator(new LinearInterpolator());
		view.startAnimation(rotateAnim);

		return rotateAnim;
	}
}
