/*
 * Pages a list of import elements in a ViewPager, with one full-screen zoomable image per page.
 * setElements supplies the list and refreshes the pager. instantiateItem inflates a page and, for
 * an element whose isSelected() is true, shows its video thumbnail with a play icon, a duration
 * and a tap that opens the video player; for any other element it loads the element's path as a
 * picture. A missing thumbnail path is resolved by loadThumbnail and stored back on the element,
 * so later pages reuse it. dateView is shared state: each instantiated page replaces it, and
 * updateAlbumBadge styles whichever page was inflated last.
 */
package com.elnorel.android.frags.importgallery;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elnorel.android.R;
import com.elnorel.android.task.AsyncTask;
import com.elnorel.android.util.Utils;
import com.elnorel.android.util.VideoThumbnailUtils;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.util.ArrayList;

public class AdapterImportGallery extends PagerAdapter {

    public final Activity activity;
    public final LayoutInflater inflater;
    /**
     * Null until setElements is called with a list; getCount reports 0 meanwhile, and getElement
     * must not be called before then.
     */
    public ArrayList<ImportCameraElement> elements;
    /**
     * Points at the date badge of the most recently instantiated page, which need not be the page
     * on screen because the pager also builds neighbouring pages.
     */
    public TextView dateView;


    public AdapterImportGallery(Activity activity) {
        this.activity = activity;
        this.inflater = activity.getLayoutInflater();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return elements == null ? 0 : elements.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so the view and the key are the
        // same object.
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final View view = inflater.inflate(R.layout.vfrag_import_gallery_activity_pager, container, false);
        ImageViewTouch iv = (ImageViewTouch) view.findViewById(R.id.vfrag_import_gallery_activity_pager_iv);
        iv.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

        final ImportCameraElement element = getElement(position);
        // In this branch the element is handled as a video: its thumbnail is shown, a play icon
        // and duration appear, and a tap opens the player.
        if(element.isSelected()){

            // Deletes the file, if any, named by the thumbnail path under Glide's photo cache
            // directory; File.delete just returns false when nothing is there.
            File f = new File(Glide.getPhotoCacheDir(activity).getAbsolutePath()+
                    File.separator + element.getThumbnailPath());
            f.delete();

            //Load video thumbnail, if its path is not known yet load asynchronously
            if(element.getThumbnailPath() == null){
                loadThumbnail(element, iv);
            }else {
                // Disk and memory caching are both off, so the thumbnail is read from the file on
                // each load rather than from a cached copy.
                Glide.with(activity).load(new File(element.getThumbnailPath())).crossFade().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(iv);
            }

            iv.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
                @Override
                public void onSingleTapConfirmed() {
                    // Plays the element's own path, not its thumbnail path.
                    Utils.openVideoPlayer(activity, element.getPath());
                }
            });


            view.findViewById(R.id.vfrag_import_gallery_activity_pager_iv_play).setVisibility(View.VISIBLE);
            view.findViewById(R.id.vfrag_import_gallery_activity_pager_duration).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.vfrag_import_gallery_activity_pager_duration)).setText(Utils.getVideoDurationFromFile(element, activity));

        }else {

            // Same cache-directory deletion as the video branch, keyed by the element's path.
            new File(Glide.getPhotoCacheDir(activity).getAbsolutePath() + File.separator +
                    element.getPath()).delete();

            Glide.with(activity).load(new File(element.getPath())).crossFade().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(iv);

        }
        dateView = (TextView) view.findViewById(R.id.vfrag_import_gallery_activity_pager_date);
        // Must come after the dateView assignment, because updateAlbumBadge writes to dateView.
        updateAlbumBadge(element.getAlbumType());
        ((ViewPager) container).addView(view, 0);
        return view;
    }

    /**
     * A null list is ignored, so the previous list, or none, stays in place. The list is held by
     * reference, so later changes to it need another notifyDataSetChanged.
     */
    public void setElements(ArrayList<ImportCameraElement> elements) {
        if(elements==null)
            return;
        this.elements = elements;
        notifyDataSetChanged();
    }

    /**
     * Resolves the video thumbnail inside the task and caches it on the element, so later
     * instantiateItem calls take the direct branch. It then posts the Glide load to the UI thread;
     * a null result shows the default thumbnail drawable instead.
     */
    public final void loadThumbnail(final ImportCameraElement element, final ImageView imageView){

        new AsyncTask<Void, Void, Void>(){

            String thumbnailPath;

            @Override
            public Void doInBackground(Void... params) {
                thumbnailPath = VideoThumbnailUtils.getVideoThumbnailPath(element.getPath(), activity);
                element.setThumbnailPath(thumbnailPath);
                // Glide's into() must run on the main thread, which is why the load is posted
                // through runOnUiThread instead of running here.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if(thumbnailPath != null){
                            Glide.with(activity).load(new File(element.getThumbnailPath())).crossFade().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(imageView);
                        }else {
                            Glide.with(activity).load(R.drawable.thumb_default).crossFade().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(imageView);
                        }
                    }
                });
                return null;
            }
        }.execute();
    }

    /**
     * OTHER_ALBUM gives black text on the black_rect background and CURRENT_ALBUM gives white text
     * on red_rect. Any other type hides the badge but keeps its space (INVISIBLE, not GONE). A
     * null type throws NullPointerException in the switch.
     */
    public void updateAlbumBadge(ImportCameraElement.BelongsAlbumType type) {
        switch (type) {
            case OTHER_ALBUM:
                dateView.setBackgroundResource(R.drawable.black_rect);
                dateView.setTextColor(Color.BLACK);
                dateView.setText(R.string.velem_dates_wrong_album);
                dateView.setVisibility(View.VISIBLE);
                break;
            case CURRENT_ALBUM:
                dateView.setBackgroundResource(R.drawable.red_rect);
                dateView.setTextColor(Color.WHITE);
                dateView.setText(R.string.velem_dates_current_album);
                dateView.setVisibility(View.VISIBLE);
                break;
            default:
                dateView.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list, and NullPointerException
     * before setElements has been called.
     */
    public ImportCameraElement getElement(int position) {
        return elements.get(position);
    }
}
