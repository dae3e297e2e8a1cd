/*
 * Lets a RelativeLayout paint a drawable over its children, sized by a gravity inside either the
 * whole view or its padded area. The constructors read the foreground and its gravity from XML
 * through init, falling back to a default border drawable when none is set. onLayout and
 * onSizeChanged raise boundsChanged, and the next draw recomputes the drawable's bounds once
 * before painting it after the children. State changes, state jumps and drawable callbacks are
 * forwarded so that a stateful foreground reacts to press and focus.
 */
package com.elnorel.android.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;

import com.elnorel.android.R;

public class RelativeLayoutForeground extends RelativeLayout {

	/**
	 * Drawn on top of the children; while null, draw adds nothing.
	 */
	public Drawable foreground;
	/**
	 * FILL stretches the foreground over the whole area chosen by foregroundInPadding; other
	 * values place it at its intrinsic size.
	 */
	public int gravity = Gravity.FILL;

	/**
	 * selfBounds is the container area and overlayBounds the placed result; both are reused on
	 * every recomputation, so draw allocates nothing.
	 */
	public final Rect selfBounds = new Rect();
	public final Rect overlayBounds = new Rect();

	/**
	 * When true the foreground covers the padding too; when false it stays inside the padding.
	 */
	public boolean foregroundInPadding = true;

	/**
	 * Set by layout or size changes and cleared by draw, so bounds are computed once per change
	 * rather than on every frame.
	 */
	public boolean boundsChanged = false;
	
	public RelativeLayoutForeground(Context context) {
		super(context);
		init(context, null, 0);
	}

	public RelativeLayoutForeground(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public RelativeLayoutForeground(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	/**
	 * Reads the foreground attributes and falls back to the default border drawable.
	 */
	public final void init(Context context, AttributeSet attrs, int defStyle) {
		// Without attrs, as from the one-argument constructor, no XML values are read and only the
		// default border below applies.
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.LayoutForeground, defStyle, 0);
			// The current value, FILL, is the default; the value is stored directly, so the START
			// and TOP defaults of setForegroundGravity are not added here.
			gravity = a.getInt(R.styleable.LayoutForeground_android_foregroundGravity, 
					gravity);

			final Drawable d = a
					.getDrawable(R.styleable.LayoutForeground_android_foreground);
			if (d != null) {
				setForeground(d);
			}

			// Returns the styled-attribute array to its pool; it must not be read after this.
			a.recycle();
		}

		// Also reached when the XML gave no foreground, so every instance starts with the border
		// drawable unless loading it yields null.
		if (foreground == null) {
			final Drawable d = context.getResources().getDrawable(R.drawable.active_button_border);
			if(d != null) {
				setForeground(d);
			}
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Children are drawn first so the foreground lands on top of them.
		super.draw(canvas);

		final Drawable foreground = this.foreground;
		if (foreground != null) {
			if (boundsChanged) {
				boundsChanged = false;
				final Rect selfBounds = this.selfBounds;
				final Rect overlayBounds = this.overlayBounds;

				// Width and height in the view's own coordinates, starting at zero.
				final int w = getRight() - getLeft();
				final int h = getBottom() - getTop();

				if (foregroundInPadding) {
					selfBounds.set(0, 0, w, h);
				} else {
					// Example: a 200x100 view with 10 px padding on each side gives selfBounds
					// (10, 10, 190, 90).
					selfBounds.set(getPaddingLeft(), getPaddingTop(), w
							- getPaddingRight(), h - getPaddingBottom());
				}

				// Places the drawable's intrinsic size inside selfBounds by gravity; with FILL the
				// result equals selfBounds whatever the intrinsic size.
				Gravity.apply(gravity, foreground.getIntrinsicWidth(),
						foreground.getIntrinsicHeight(), selfBounds,
						overlayBounds);
				foreground.setBounds(overlayBounds);
			}

			foreground.draw(canvas);
		}
	}

	@Override
	public void drawableStateChanged() {
		super.drawableStateChanged();
		// Pushes pressed, focused and similar states to the foreground so a selector drawable
		// shows feedback.
		if (foreground != null && foreground.isStateful()) {
			foreground.setState(getDrawableState());
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public Drawable getForeground() {
		return foreground;
	}

	@Override
	public int getForegroundGravity() {
		return gravity;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
		if (foreground != null) {
			// Skips any state transition animation so the foreground shows its final state at
			// once.
			foreground.jumpToCurrentState();
		}
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Only a layout that actually moved or resized the view marks the bounds stale.
		boundsChanged = changed;
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		boundsChanged = true;
	}

	@Override
	@SuppressWarnings("deprecation")
	public void setForeground(Drawable drawable) {
		if (foreground != drawable) {
			if (foreground != null) {
				// Detaches the old drawable so it no longer invalidates this view or schedules
				// frames on it.
				foreground.setCallback(null);
				unscheduleDrawable(foreground);
			}

			foreground = drawable;

			if (drawable != null) {
				// ViewGroups skip their own draw by default; clearing that flag lets draw, and
				// with it the foreground, run.
				setWillNotDraw(false);
				// With this callback and verifyDrawable, the drawable's invalidations and
				// animation frames reach this view.
				drawable.setCallback(this);
				if (drawable.isStateful()) {
					drawable.setState(getDrawableState());
				}
				if (gravity == Gravity.FILL) {
					Rect padding = new Rect();
					drawable.getPadding(padding);
				}
			} else {
				setWillNotDraw(true);
			}
			requestLayout();
			invalidate();
		}
	}

	@Override
	public void setForegroundGravity(int gravity) {
		if (this.gravity != gravity) {
			// A gravity lacking a horizontal or vertical part gets START or TOP; for example
			// CENTER_VERTICAL alone becomes CENTER_VERTICAL | START.
			if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
				gravity |= Gravity.START;
			}

			if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
				gravity |= Gravity.TOP;
			}

			this.gravity = gravity;

			if (this.gravity == Gravity.FILL && foreground != null) {
				Rect padding = new Rect();
				foreground.getPadding(padding);
			}

			requestLayout();
		}
	}

	@Override
	public boolean verifyDrawable(Drawable who) {
		// Accepting the foreground here lets View honour its invalidate and schedule requests.
		return super.verifyDrawable(who) || (who == foreground);
	}

}
