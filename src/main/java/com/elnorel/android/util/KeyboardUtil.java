package com.elnorel.android.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * Registers its layout listener on the activity's decor view as soon as an instance is
 * constructed. The static methods need no instance.
 */
public class KeyboardUtil {

	/**
	 * Hide keyboard
	 *
	 * @param ctx Context
	 * @param view View
	 * @see InputMethodManager#hideSoftInputFromWindow(android.os.IBinder, int)
	 */
	public static void hideSoftInput(Context ctx, View view) {

		InputMethodManager mgr = (InputMethodManager) ctx.getSystemService(
				Context.INPUT_METHOD_SERVICE);

		// A null view or a missing service makes the call a silent no-op. Exceptions from the
		// manager are swallowed too.
		if (mgr == null || view == null) {
			return;
		}

		try {
			mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} catch (Exception e) {
			// ignored
		}
	}

	/**
	 * Show keyboard
	 *
	 * @param ctx Context
	 * @param view View
	 */
	public static void showSoftInput(Context ctx, final View view) {
		InputMethodManager mgr = (InputMethodManager) ctx.getSystemService(
				Context.INPUT_METHOD_SERVICE);

		if (mgr == null || view == null) {
			return;
		}

		try {
			view.requestFocus();
			mgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		} catch (Exception e) {
			// ignored
		}
	}

	/** Decor View */
	public View decorView;

	/** View whose bottom padding follows the keyboard */
	public View paddedView;

	// A listener that track keyboard visibility change,
	// and update padding`s
	public ViewTreeObserver.OnGlobalLayoutListener layoutListener
			= new ViewTreeObserver.OnGlobalLayoutListener() {

		@Override
		public void onGlobalLayout() {

			Rect rectangle = new Rect();

			decorView.getWindowVisibleDisplayFrame(rectangle);

			DisplayMetrics metrics = decorView.getContext().getResources()
					.getDisplayMetrics();
			// Pixels below the visible display frame. Example: heightPixels 1920 and a visible
			// bottom of 1100 give 820 px of padding, while 0 clears it. Any nonzero difference
			// becomes padding, whatever covers that area.
			int realHeight = (metrics.heightPixels - rectangle.bottom);

			if (realHeight != 0) {
				if (paddedView.getPaddingBottom() != realHeight) {
					// Replaces all four paddings, so left, top and right become 0.
					paddedView.setPadding(0, 0, 0, realHeight);
				}
			} else {
				if (paddedView.getPaddingBottom() != 0) {
					paddedView.setPadding(0, 0, 0, 0);
				}
			}
		}
	};

	/**
	 *
	 * @param activity Activity
	 * @param paddedView View whose bottom padding follows the keyboard
	 */
	public KeyboardUtil(Activity activity, View paddedView) {
		this.decorView = activity.getWindow().getDecorView();
		this.paddedView = paddedView;
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	/**
	 * Reattach layout listener if needed
	 */
	public void reattachLayoutListener() {
		// Below API 19 this does nothing.
		if (Build.VERSION.SDK_INT >= 19) {
			decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		}
	}
}
