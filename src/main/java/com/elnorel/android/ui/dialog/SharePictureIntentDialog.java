/*
 * Lets the user pick an album to share a set of images into, showing the images in a horizontal
 * strip where tapping one removes it. Images come from Uris given through setImageUris, resolved
 * to file paths by an AsyncTask, or from imagePaths set directly; one of them must be in place
 * before the dialog is created, or it dismisses itself at once. Choosing an album row passes an
 * album id and the remaining paths to the listener and closes the dialog.
 */
package com.elnorel.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.elnorel.android.R;
import com.elnorel.android.gallery.adapters.AlbumListShareAdapter;
import com.elnorel.android.gallery.adapters.SharedImagesListAdapter;
import com.elnorel.android.task.AsyncTask;
import com.elnorel.android.ui.HorizontalListView;
import com.elnorel.android.util.FontsUtil;
import com.elnorel.android.util.PhotoUtility;

import java.util.ArrayList;

public class SharePictureIntentDialog extends Dialog {
	
	public interface OnClickButton {
		boolean onShareTarget(long albumId, ArrayList<String> imagePaths);
	}
	
	public HorizontalListView imagesList;
	public SharedImagesListAdapter imagesAdapter;
	public AlbumListShareAdapter albumAdapter;
	public TextView countLabel;
	public final int albumId;

	/**
	 * Current selection; taps in the strip remove entries, and the listener receives what is left.
	 */
	public ArrayList<String> imagePaths;
	/**
	 * When set, it takes precedence over imagePaths, which the resolved paths then replace.
	 */
	public ArrayList<Uri> imageUris;
	public ListView albumList;
	public final OnClickButton shareListener;

	public SharePictureIntentDialog(Context context, int albumId, OnClickButton listener) {
		super(context);
		
		this.albumId = albumId;
		shareListener = listener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews(getContext());

		albumAdapter = new AlbumListShareAdapter(getContext(), albumId);
		albumList = (ListView) findViewById(R.id.share_album_list);
		albumList.setAdapter(albumAdapter);
		
		imagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Fades the tapped cell over 350 ms; the path is removed by its position and the
				// adapter is told to refresh.
				ViewPropertyAnimator.animate(view).alpha(0.0f).setDuration(350L);
				imagePaths.remove(position);
				imagesAdapter.notifyDataSetChanged();
				final int count = imagesAdapter.getCount();
				// The label follows the new count through a plural resource; removing the last
				// image closes the dialog.
				if (count >= 1) {
					countLabel.setText(getContext().getResources().
							getQuantityString(R.plurals.photo_count, count, count));
				} else {
					dismiss();
				}
			}
		});
		
		albumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row 0 stands for album id 0; later rows map to adapter item position - 1, so row
				// 3 shares into item 2's album.
				if (position > 0)
					shareListener.onShareTarget(albumAdapter.getItem(position - 1).getAlbumId(), imagePaths);
				else
					shareListener.onShareTarget(0L, imagePaths);
				dismiss();
			}
		});
		
		// Uris win over paths; with neither, the dialog closes at once.
		if (imageUris != null)
			loadImagePaths(imageUris);
		else
			if (imagePaths != null)
				setupImagesList(getContext());
			else
				dismiss();
	}
	
	public void setImageUris(ArrayList<Uri> images) {
		imageUris = images;
	}
	
	public final void setupImagesList(Context context) {
		imagesAdapter = new SharedImagesListAdapter(getContext(), imagePaths);
		imagesList.setAdapter(imagesAdapter);
		// Several images use items_selected with the count, one uses one_item_selected, and none
		// hides the label.
		if (imagePaths.size() > 1) {
			countLabel.setText(context.getString(R.string.items_selected, imagePaths.size()));
		} else if (imagePaths.size() == 1) {
			countLabel.setText(context.getString(R.string.one_item_selected, 1));
		} else {
			countLabel.setVisibility(View.GONE);
		}
		
	}
	
	public final void loadImagePaths(final ArrayList<Uri> images) {
		new AsyncTask<Void, Void, ArrayList<String>>() {
			@Override
			public ArrayList<String> doInBackground(Void... params) {
				// One entry per Uri, in the same order, holding whatever getPathFromUri returns.
				final ArrayList<String> results = new ArrayList<String>(images.size());
				for(Uri u : images) {
					final String s = PhotoUtility.getPathFromUri(getContext(), u);
					results.add(s);
				}
				return results;
			}
			
			@Override
			public void onPostExecute(ArrayList<String> paths) {
				super.onPostExecute(paths);
				// The resolved paths become the selection, and only then is the strip filled.
				imagePaths = paths;
				setupImagesList(getContext());
			}
			
		}.execute();
	}
	
	public final void initViews(Context context) {
		// Must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_share_images);
		((TextView) findViewById(R.id.share_title)).setTypeface(
				FontsUtil.getTypeface(2, context));
		imagesList = (HorizontalListView) findViewById(R.id.photo_list);
		countLabel = (TextView) findViewById(R.id.photo_selected_count);
		countLabel.setTypeface(FontsUtil.getTypeface(3, context));
	}

}
