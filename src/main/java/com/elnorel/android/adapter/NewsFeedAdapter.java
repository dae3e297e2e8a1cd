/*
 * Renders news-feed cards for a list view from an in-memory list of items. getView reuses or
 * inflates a card and fills it through four bind steps: a header with avatar, name, reason, time
 * and an unfriend menu; a cover image; the title, counts and recent members; and at most one
 * activity row. Clicks open a member profile, the item's album gallery, or an unfriend
 * confirmation. When RemoveFriendTask succeeds, every card about that member is dropped. addItems
 * and replaceItems change the list, and each call notifies the view.
 */
package com.elnorel.android.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.elnorel.android.R;
import com.elnorel.android.activity.ProfileActivity;
import com.elnorel.android.gallery.IntentGalleryFactory;
import com.elnorel.android.gallery.adapters.LinearLayoutPictureAdapter;
import com.elnorel.android.gallery.models.Member;
import com.elnorel.android.gallery.models.NewsFeedItem;
import com.elnorel.android.mixpanel.EnumMixPanel;
import com.elnorel.android.mixpanel.EverSnapMixPanel;
import com.elnorel.android.task.RemoveFriendTask;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.CustomToastUtil;
import com.elnorel.android.util.DateUtils;
import com.elnorel.android.util.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Iterator;

public class NewsFeedAdapter extends BaseAdapter {

    /**
     * Used for inflating, image requests, dialogs and starting activities.
     */
    private Activity activity;

    private ArrayList<NewsFeedItem> items;

    private LayoutInflater inflater;

    public NewsFeedAdapter(Activity activity) {
        super();
        this.activity = activity;
        inflater = activity.getLayoutInflater();
        items = new ArrayList<>();
    }

    /**
     * Entries equal to an incoming item are removed before the incoming items are appended, so an
     * updated item moves to the end. For example, [A,B,C] plus [B,D] gives [A,C,B,D].
     * Iterator.remove avoids a ConcurrentModificationException while deleting during the loop. A
     * null argument leaves the list as it is but still notifies.
     */
    public void addItems(ArrayList<NewsFeedItem> addItems) {
        if (null != addItems) {
            for (Iterator<NewsFeedItem> iterator = items.iterator(); iterator.hasNext(); ) {
                NewsFeedItem item = iterator.next();
                if(addItems.contains(item)) {
                    iterator.remove();
                }
            }
            items.addAll(addItems);
        }
        notifyDataSetChanged();
    }

    /**
     * A null list keeps the current contents. An empty list clears all cards.
     */
    public void replaceItems(ArrayList<NewsFeedItem> newItems) {
        if(null != newItems) {
            items.clear();
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public NewsFeedItem getItem(int position) {
        // An empty list yields null. Any other out-of-range position throws from ArrayList.get.
        if (items.size() == 0) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getGroupId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final NewsFeedItem item = getItem(position);

        // Recycled cards are reused. Each bind step overwrites or clears what it fills, so no data
        // from the previous item stays visible.
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.news_feed_item, parent, false);
        }

        bindHeader(convertView, item);
        bindImage(convertView, item);
        bindPhotos(convertView, item);
        bindActivities(convertView, item);

        // Recreated on every bind so the click captures the group id of the item now shown.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGallery(item.getGroupId());
            }
        });

        return convertView;

    }

    private void bindHeader(@NonNull View convertView, @NonNull NewsFeedItem item) {
        final Member member = item.getPersonOfInterest();

        // Loads the member thumbnail as a bitmap into the round avatar. A placeholder shows while
        // loading, and a tenth-size thumbnail is shown first.
        BitmapRequestBuilder<String, Bitmap> builder = Glide.with(activity).load(member.getThumb()).asBitmap();
        builder.placeholder(R.drawable.profile_thumbnail);
        builder.thumbnail(0.1f);
        builder.into((CircleImageView) convertView.findViewById(R.id.avatar));

        final TextView name = (TextView) convertView.findViewById(R.id.name);
        name.setText(member.getFirstName() + " " + member.getLastName());

        final TextView reason = (TextView) convertView.findViewById(R.id.reason);
        reason.setText(item.getReasonText(activity));

        // The raw last-updated value is parsed and then formatted for display with the activity's
        // context.
        final String timestamp = DateUtils.formatTimestamp(DateUtils.parseTimestamp(item.getLastUpdated()), activity);
        final TextView time = (TextView) convertView.findViewById(R.id.time);
        time.setText(timestamp);

        /**
         * Open menu
         */
        convertView.findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu button asks for yes/no confirmation, naming the member in the prompt.
                // Only "yes" starts the removal.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(activity.getString(R.string.unfriend_prompt_desc,
                        member.getFirstName(), member.getLastName()));
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        // The member id is cast to int for the task. The callback runs with the
                        // task's Boolean result.
                        RemoveFriendTask removeFriendTask = new RemoveFriendTask(activity, (int)member.getMemberId(), new AsyncUtil.AsyncTaskCallback<Boolean>() {
                            @Override
                            public void onResult(Boolean result) {
                                // if success, it means that they removed this person, so let's remove that friend from the list
                                if (result) {
                                    // Removes every card whose person of interest is this member.
                                    // i advances only when nothing is removed, because a removal
                                    // shifts the next card into index i. For example, [X,X,Y] with
                                    // X removed goes: remove at 0, remove at 0, keep Y at 0, then
                                    // end at 1.
                                    int i = 0;
                                    while (i < items.size()) {
                                        if (items.get(i).getPersonOfInterest().getMemberId() == member.getMemberId()) {
                                            items.remove(i);
                                        } else {
                                            i++;
                                        }
                                    }
                                }
                                else {
                                    // On failure the list is not redrawn and no analytics event is
                                    // sent.
                                    return;
                                }
                                NewsFeedAdapter.this.notifyDataSetChanged();
                                EverSnapMixPanel.trackUnfriended(activity, EnumMixPanel.FriendLocation.NewsCard);

                            }
                        });
                        // Runs the removal asynchronously with an empty argument array.
                        removeFriendTask.executeTask(new Void[0]);
                    }
                });

                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        // Do nothing
                    }
                });
                builder.show();
            }
        });

        /**
         * Open profile
         */
        convertView.findViewById(R.id.click_zone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the profile of the card's person of interest.
                openProfile((int)member.getMemberId());

            }
        });

    }

    private void bindImage(@NonNull View convertView, @NonNull NewsFeedItem item) {
        /**
         * handle the big image, sizing it correctly
         */
        final ImageView image = (ImageView) convertView.findViewById(R.id.image);
        image.setAdjustViewBounds(true);
        // Sets a 4:3 frame from the screen width; a 1080-pixel-wide screen gives an 810-pixel
        // height. requestLayout makes the new height take effect on a recycled card.
        image.getLayoutParams().height = Utils.getScreenWidth(activity) * 3 / 4;
        image.requestLayout();
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The default photo covers both the loading state and a failed load.
        DrawableRequestBuilder<String> builder = Glide.with(activity).load(item.getCoverPhoto());
        builder.placeholder(R.drawable.default_photo);
        builder.error(R.drawable.default_photo);
        builder.thumbnail(0.1f);
        builder.into(image);
    }

    private void bindActivities(@NonNull View convertView, @NonNull NewsFeedItem item) {
        final ArrayList<NewsFeedItem.NewsActivity> activities = item.getActivities();
        final LinearLayout activitiesList = (LinearLayout) convertView.findViewById(R.id.activities);
        // Clears rows left from a recycled card before new rows are added.
        activitiesList.removeAllViews();
        // Only the first activity is shown, even when the item has more. The loop index i is
        // passed to getActivityText.
        final int MAX_ACTIVITY_LIMIT = 1;
        View subItem = null;
        if (null != activities) {
            for (int i=0; i<activities.size() && i < MAX_ACTIVITY_LIMIT;i++) {

                subItem = new View(activity);

                final NewsFeedItem.NewsActivity newsActivity = activities.get(i);
                // Inflated with the list as parent so layout params apply, but not attached.
                // addView attaches it after it is filled.
                final View view = inflater.inflate(R.layout.activity_item, (LinearLayout) convertView.findViewById(R.id.activities), false);

                final CircleImageView actorImage = (CircleImageView) view.findViewById(R.id.activity_avatar);

                final TextView title = (TextView) view.findViewById(R.id.activity_title);
                title.setText(item.getActivityText(activity, i));
                final String timestamp = DateUtils.formatTimestamp(DateUtils.parseTimestamp(newsActivity.getTime()), this.activity);
                ((TextView)view.findViewById(R.id.activity_time)).setText(timestamp);

                BitmapRequestBuilder<String, Bitmap> builder = Glide.with(activity).load(newsActivity.getActor().getThumb()).asBitmap();
                builder.placeholder(R.drawable.profile_thumbnail);
                builder.thumbnail(0.1f);
                builder.into(actorImage);

                /**
                 * Open profile as clicked
                 */
                final View.OnClickListener onClickListener = new View.OnClickListener() {
                    // The same listener on the title and the avatar opens the actor's profile.
                    @Override
                    public void onClick(View view) {
                        openProfile((int)newsActivity.getActor().getMemberId());
                    }
                };

                title.setOnClickListener(onClickListener);
                actorImage.setOnClickListener(onClickListener);

                activitiesList.addView(view);
            }
        }

    }

    private void bindPhotos(@NonNull View convertView, @NonNull NewsFeedItem item) {
        // Shows the title, the member count and a media count that adds photos and videos, so 12
        // photos and 3 videos show 15. The members strip is cleared before it is refilled.
        final TextView title = (TextView) convertView.findViewById(R.id.title);
        title.setText(item.getTitle());

        ((TextView) convertView.findViewById(R.id.members_text)).setText("" + item.getMemberCount());

        ((TextView) convertView.findViewById(R.id.photos_text)).setText("" + (item.getPhotoCount() + item.getVideoCount()));

        ((LinearLayout) convertView.findViewById(R.id.members)).removeAllViews();
        // A new picture adapter is created on every bind and fills the cleared members layout with
        // the item's last members at the profile-icon size.
        final LinearLayoutPictureAdapter adapter = new LinearLayoutPictureAdapter(activity, (LinearLayout) convertView.findViewById(R.id.members), true);
        adapter.setItemSize(activity.getResources().getDimensionPixelSize(R.dimen.members_profile_icon_size));
        adapter.setMembers(item.getLastMembers());

    }

    /**
     * Negative ids show a toast instead of opening a profile. Zero is accepted.
     */
    private void openProfile(int userId) {
        if (userId >= 0) {
            EverSnapMixPanel.trackClickedFriendProfile(activity, EnumMixPanel.FriendLocation.NewsCard);
            activity.startActivity(ProfileActivity.createIntent(activity, userId));
        } else {
            CustomToastUtil.showToastResource(activity, R.string.invalid_user_id, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Logs the card click, then opens the album for this group id, passing null as the second
     * argument.
     */
    private void openGallery(long groupId) {
        EverSnapMixPanel.trackClickedNewsfeedCard(activity);
        final Intent intent = IntentGalleryFactory.createAlbumIntent(groupId, null);
        activity.startActivity(intent);
    }


}
