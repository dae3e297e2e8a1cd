/*
 * Clickable text span drawn in the color value given at construction with no underline; subclasses
 * supply onClick.
 */
package com.elnorel.android.ui.gallery;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

public abstract class EversnapClickableSpan extends ClickableSpan
{
	public final int color;

	public EversnapClickableSpan(int colorRes)
	{
		super();
		color = colorRes;
	}

	@Override
	public void updateDrawState(TextPaint ds)
	{
		ds.setColor(color);
		ds.setUnderlineText(false);
	}

}
