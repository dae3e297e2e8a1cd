package com.elnorel.android.ui.gallery;

import android.content.Context;
import android.widget.ImageView;

/**
 * custom image view to have a quad shape image
 * 
 */
public class SquaredImageView extends ImageView
{
	public SquaredImageView(Context context)
	{
		super(context);
	}


	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The width spec is passed for both dimensions, so height gets the same constraint as
		// width and the view measures square.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
