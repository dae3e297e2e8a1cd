package com.elnorel.android.ui.gallery;

import android.os.Build;
import android.view.View;
import android.widget.PopupWindow;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;

/**
 * Adds a fade animation to PopupWindow and lets callers set click listeners on its children
 */
@SuppressWarnings("deprecation")
public class CustomPopupWindow extends PopupWindow
{
	public static String TAG = CustomPopupWindow.class.getSimpleName();
	public View contentView;

	public CustomPopupWindow(View view, int width, int height)
	{
		super(view, width, height);
		contentView = view;
	}

	/**
	 * On Honeycomb and later, alpha is zeroed before showAtLocation so the first frame is not
	 * opaque. It then fades in over 300 ms. Older versions show without a fade.
	 */
	public void showWithAnimation(View parent, int gravity, int x, int y)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			contentView.setAlpha(0.0F);

			final ViewPropertyAnimator animator = ViewPropertyAnimator.animate(contentView);
			animator.alpha(1.0F).setDuration(300L);
		}

		showAtLocation(parent, gravity, x, y);
	}

	/**
	 * Fades out over 300 ms, then dismisses. The end and cancel callbacks call dismiss, so the popup
	 * closes even if the fade does not finish normally.
	 */
	public void dismissWithAnimation()
	{
		final ViewPropertyAnimator animator = ViewPropertyAnimator.animate(contentView);
		animator.alpha(0.0F).setDuration(300L).setListener(new Animator.AnimatorListener()
		{

			@Override
			public void onAnimationCancel(Animator animation)
			{
				dismiss();
			}

			@Override
			public void onAnimationStart(Animator animation)
			{

			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{

			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				dismiss();
			}
		});
	}

	/**
	 * Set a listener on a particular child of the popup
	 */
	public void setChildClickListener(int childId, View.OnClickListener listener)
	{
		final View child = contentView.findViewById(childId);

		// An id not found in the content view is ignored silently.
		if (child == null)
		{
			return;
		}
		else
		{
			child.setOnClickListener(listener);
		}
	}
}
