/*
 * Shows three tutorial pages, each inflated from one layout with its own drawable. A page's next
 * button advances the host activity's tutorial pager. The last page's button also clears the
 * first-time-open flag and starts the introduction. Each page view is added to the container when
 * created and removed when destroyed. Because that same view is the page's key object,
 * isViewFromObject compares identity.
 */
package com.elnorel.android.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.elnorel.android.R;
import com.elnorel.android.activity.FirstActivityContainer;
import com.elnorel.android.prefs.ElnorelPref;

public class TutorialPagerAdapter extends PagerAdapter {
    private final AppCompatActivity activity;
    private final LayoutInflater inflater;
    /**
     * Overwritten by each instantiateItem, so it holds the button of the most recently created
     * page.
     */
    private Button nextButton;

    public static String getTag() {
        return TAG;
    }

    private static String TAG = TutorialPagerAdapter.class.getName();

    /**
     * The array length sets the page count, 3 here.
     */
    private int[] imageIds = new int[] {R.drawable.tutorish_one, R.drawable.tutorish_two, R.drawable.tutorish_three};

    public TutorialPagerAdapter(AppCompatActivity activity) {
        super();
        this.activity = activity;
        inflater = activity.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return imageIds.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so identity is the match.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view = inflater.inflate(R.layout.tutorial_pager_item, container, false);

        nextButton = (Button) view.findViewById(R.id.tutorial_next_button);

        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);

        /**
         * Move to the next page as the next button is clicked; on the last page finish the tutorial
         */
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host activity must be a FirstActivityContainer, or the cast fails. The
                // button reads the pager's current index and moves one page forward.
                if (((FirstActivityContainer) getActivity()).getTutorialPager().getCurrentItem() < 3) {
                    ((FirstActivityContainer) getActivity()).getTutorialPager().setCurrentItem(((FirstActivityContainer) getActivity()).getTutorialPager().getCurrentItem() + 1);
                }

                // position is the index this page was created for, not the pager's current item,
                // so only the third page's button ends the tutorial.
                if (position == 2) {
                    // mark app first time opened to false
                    ElnorelPref.getPreferences(getActivity()).edit().putBoolean("first_time_open_app", false).apply();
                    ((FirstActivityContainer) getActivity()).startIntroduction();
                }
            }


        });

        // position % length keeps the index inside the array. Any error thrown while setting up
        // the image request, including OutOfMemoryError, is ignored. The page is still added,
        // without its image.
        try {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            DrawableRequestBuilder<Integer> builder = Glide.with(activity).load(imageIds[position % imageIds.length]);
            builder.crossFade();
            builder.into(imageView);

        } catch (OutOfMemoryError e) {
        } catch (Exception e) {
        }

        // ViewPager needs the page attached to the container before the key object is returned.
        container.addView(view);

        return view;
    }

    private AppCompatActivity getActivity() {
        return activity;
    }

}
