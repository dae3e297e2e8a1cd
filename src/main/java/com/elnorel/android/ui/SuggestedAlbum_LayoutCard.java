/*
 * Fills a suggested-album card: after inflation it finds the title, the picture table and two
 * buttons, then lays out up to six thumbnails in two rows of three, ending the second row with a
 * "+ N" label when more pictures exist. initViews runs from onFinishInflate and must come before
 * setListPics or the listener setters, which read the fields it assigns. Each thumbnail is loaded
 * with Glide, either straight from the item's path or, for selected items, from a path delivered
 * later by a thumbnail callback.
 */
package com.elnorel.android.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.elnorel.android.R;
import com.elnorel.android.frags.importgallery.ElementCameraRoll;
import com.elnorel.android.ui.gallery.SquaredImageView;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.FontsUtil;
import com.elnorel.android.util.Utils;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;

public class SuggestedAlbum_LayoutCard extends RelativeLayoutForeground {

	public TextView titleView;
	public TextView discardButton;
	public TextView createButton;
	public Typeface typeface;

	public TableLayout picsTable;
	/**
	 * Maximum thumbnail side in pixels; initViews replaces it with a quarter of the display width.
	 */
	public int cardSize = 100;

	public SuggestedAlbum_LayoutCard(Context context) {
		super(context);
	}

	public SuggestedAlbum_LayoutCard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void hideDiscardButton() {
		// GONE also gives up the button's space in the layout.
		discardButton.setVisibility(View.GONE);
	}

	public final void initViews() {
		titleView = (TextView) findViewById(R.id.suggest_title);
		picsTable = (TableLayout) findViewById(R.id.suggest_img);
		discardButton = (TextView) findViewById(R.id.suggest_discard);
		createButton = (TextView) findViewById(R.id.suggest_create);
		typeface = FontsUtil.getTypeface(1, getContext());
		titleView.setTypeface(typeface);

		Display display = (
				(WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)
				).getDefaultDisplay();
		Point size = new Point();
		int sizeX;
		// Display.getSize exists from API 13; older devices use the deprecated getWidth.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
			sizeX = size.x;
		} else {
			sizeX = display.getWidth();
		}
		// For example, a 1080 px wide display gives thumbnails of at most 270 px.
		cardSize = sizeX / 4;
	}

	@Override
	public void onFinishInflate() {
		// Children exist only after inflation, so the lookups are done here.
		initViews();
		super.onFinishInflate();
	}

	public void setListPics(ArrayList<ElementCameraRoll> list) {
		// Width 0 with weight 1 gives every cell in a row the same width; this one params object
		// is shared by all cells.
		TableRow.LayoutParams params = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f);
		params.gravity = Gravity.CENTER;
		final int margin = Utils.dpToPx(getContext(), 2);
		params.leftMargin = margin;
		params.rightMargin = margin;
		params.topMargin = margin;
		params.bottomMargin = margin;

		TableRow tr = new TableRow(getContext());
		// Indexes 0 to 4 fill up to five cells; the first row is added to the table at index 3,
		// and the loop stops there if the list has no fourth item. Example: three pictures give
		// one full row, and an empty list adds nothing.
		for (int n = 0; n < 5; n++) {
			if (n % 3 == 0) {
				if (n >= 3) {
					picsTable.addView(tr);
					tr = new TableRow(getContext());
				}

				if (n >= list.size())
					break;
			}

			if (n < list.size()) {
				tr.addView(createThumbnail(list.get(n), params));
			} else {
				// A placeholder keeps three equal columns when the pictures run out.
				View dummy = new View(getContext());
				dummy.setLayoutParams(params);
				tr.addView(dummy);
			}
		}

		// The sixth cell is added here. Four pictures give a thumbnail and two placeholders; five
		// give two thumbnails and a placeholder; six give three thumbnails; eight give two
		// thumbnails and "+ 3".
		if (list.size() > 3) {
			if (list.size() == 6) {
				tr.addView(createThumbnail(list.get(5), params));
			} else if (list.size() < 6) {
				View dummy = new View(getContext());
				dummy.setLayoutParams(params);
				tr.addView(dummy);
			} else {
				TextView textView = new TextView(getContext());
				textView.setTypeface(typeface);
				textView.setTextSize(23f);
				// Counts every picture beyond the five shown.
				textView.setText("+ " + (list.size() - 5));
				textView.setTextColor(getResources().getColor(R.color.black));
				textView.setGravity(Gravity.CENTER);
				textView.setLayoutParams(params);
				tr.addView(textView);
			}
			picsTable.addView(tr);
		}
	}

	public void setOnClickCreateListener(OnClickListener l) {
		createButton.setOnClickListener(l);
	}

	public void setOnClickDiscardListener(OnClickListener l) {
		discardButton.setOnClickListener(l);
	}

	public void setTitleCard(String title) {
		titleView.setText(title);
	}

	/**
	 * The image view is returned at once; its picture appears when Glide finishes.
	 */
	public final ImageView createThumbnail(ElementCameraRoll item, TableRow.LayoutParams params) {
		final SquaredImageView iv = new SquaredImageView(getContext());
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iv.setLayoutParams(params);
		iv.setMaxWidth(cardSize);
		iv.setMaxHeight(cardSize);

		if (item.isSelected()) {
			item.loadThumbnail(getContext(), new AsyncUtil.AsyncTaskCallback<String>() {

				@Override
				public void onResult(String data) {
					// A null path or a missing file leaves the cell empty.
					if (data == null) return;

					final File f = new File(data);
					if (!f.exists()) return;

					try {
						// Uses the application context for the request; any exception is printed
						// and, when Fabric is set up, reported to Crashlytics.
						final DrawableRequestBuilder<File> req = Glide
								.with(getContext().getApplicationContext()).load(f);
						req.dontAnimate();
						// Shows a tenth-size version while the full image loads.
						req.thumbnail(0.1f);
						req.into(iv);
					} catch (Exception e) {
						e.printStackTrace();
						if (Fabric.isInitialized())
							Crashlytics.logException(e);
					}
				}
			});
		} else {
			// Unselected items load directly from their stored path with the same settings.
			final DrawableRequestBuilder<File> req = Glide
					.with(getContext()).load(new File(item.getPath()));
			req.dontAnimate();
			req.thumbnail(0.1f);
			req.into(iv);
		}

		return iv;
	}

}
