/*
 * Backs an invite list whose first row is a fixed header for sharing through a messaging app and
 * whose other rows each show one contact with an avatar, a name, an invite button and a status
 * strip. Rows are shifted by one, so row n shows contact n-1, and getView binds a recycled
 * HolderInvite for each contact row. Tapping one of a contact's several detail rows reports the
 * contact, the detail and the row's button to the registered OnInviteClickListener. Callers can
 * later change that button through updateHolderButton, which finds the visible holder by contact
 * id. setShareData must supply the text, activity and image before the header is tapped.
 */
package com.elnorel.android.frags.invitation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.elnorel.android.R;
import com.elnorel.android.db.models.EversnapContact;
import com.elnorel.android.db.models.EversnapContactDetail;
import com.elnorel.android.mixpanel.EnumMixPanel;
import com.elnorel.android.mixpanel.EnumMixPanel.SharedAlbumMethod;
import com.elnorel.android.mixpanel.EverSnapMixPanel;
import com.elnorel.android.util.AnalyticsTracker;
import com.elnorel.android.util.CustomToastUtil;
import com.elnorel.android.util.DialogSelectAppUtil;
import com.elnorel.android.util.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows are one header plus one per contact. Contacts, share data and the listener are plain
 * fields set by the caller, and the ListView is kept so that visible rows can be searched by
 * contact id.
 */
public class AdapterListInvite extends BaseAdapter {
    public final Context context;
    public final LayoutInflater inflater;
    public final ListView listView;

    public List<EversnapContact> contacts;
    public OnInviteClickListener listener;
    public String shareText;
    public Activity activity;
    public String imageUri;

    public AdapterListInvite(Context context, ListView listView) {
        this.context = context;
        this.listView = listView;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.contacts = new ArrayList<>();
    }

    @Override
    public int getViewTypeCount() {
        // Two view types let the list recycle header and contact rows separately, so any
        // convertView handed to getView matches the type of row being drawn.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header; every later position is a contact row.
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getCount() {
        // One extra row is added for the header, so three contacts give four rows.
        return contacts.size() + 1;
    }

    @Override
    public EversnapContact getItem(int position) {
        // Positions are shifted by one for the header, so position 2 reads contacts.get(1).
        // Position 0 falls back to the first contact, which needs a non-empty list.
        return position > 0 ? contacts.get(position - 1) : contacts.get(0);
    }

    @Override
    public long getItemId(int position) {
        // The header has no contact of its own (the list may have none yet).
        return position > 0 ? getItem(position).getId() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The first row is the Facebook Messenger invite header
        if (getItemViewType(position) == 0) {
            // A recycled header is returned unchanged because its content and click listener never
            // depend on the position.
            return convertView == null ? createFacebookView(parent) : convertView;
        }
        HolderInvite holder;
        // A new contact row gets a holder stored as its tag, and recycled rows reuse that holder.
        // Every field below is rebound because a recycled view may have shown another contact.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_invite, parent, false);
            holder = new HolderInvite(convertView);
            convertView.setTag(holder);
        } else {
            holder = (HolderInvite) convertView.getTag();
        }

        EversnapContact contact = getItem(position);
        String thumbnailUrl = contact.getThumbUrl();
        // When the contact has no thumbnail but has a getFbuid() value, the picture URL that Utils
        // builds from that id is loaded instead.
        if (TextUtils.isEmpty(thumbnailUrl) && !TextUtils.isEmpty(contact.getFbuid())) {
            thumbnailUrl = Utils.getSmallFacebookPictureUrl(contact.getFbuid());
        }

        // Glide decodes a 16-bit bitmap and shows a tenth-size preview first, keeping the
        // placeholder until then. The result is center-cropped into the round avatar.
        Glide.with(context)
                .load(thumbnailUrl)
                .asBitmap()
                .format(DecodeFormat.PREFER_RGB_565)
                .placeholder(R.drawable.avatar_placeholder_1)
                .thumbnail(0.1f)
                .centerCrop()
                .into(holder.getAvatar());

        holder.getNameView().setText(contact.getName());
        // The id is stored so findHolder can later match this row to its contact, even after the
        // view has been recycled for another contact.
        holder.setContactId(contact.getId());

        // A selected contact shows a disabled "sent" button; any other contact gets an enabled
        // "invite" button.
        holder.getActionButton().setEnabled(!contact.isSelected());
        holder.getActionButton().setText(contact.isSelected() ? R.string.sent : R.string.invite);

        // Old detail rows are cleared before new ones are added; otherwise a recycled row would
        // keep the previous contact's details.
        holder.clearDetailViews();
        holder.addDetailViewsFor(position, contact.getDetails());

        holder.bindStatusFor(contact, contact.getDetails());
        return convertView;

    }

    public void setContacts(List<EversnapContact> contacts) {
        // The caller's list is kept as the same reference, not copied, so later addContacts calls
        // append to that same list.
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    public void addContacts(List<EversnapContact> items) {
        contacts.addAll(items);
        notifyDataSetChanged();
    }

    public final View createFacebookView(ViewGroup parent) {
        // The header's label is the invite-friends title, and tapping anywhere on the row runs
        // FacebookInviteListener. No tag is set, so findHolder skips this row.
        View view = inflater.inflate(R.layout.list_item_invite_facebook, parent, false);
        TextView actionButton = (TextView) view.findViewById(R.id.create_album);
        actionButton.setText(context.getString(R.string.title_activity_invite_friends));
        view.setOnClickListener(new FacebookInviteListener());
        return view;
    }

    /**
     * Only a row that is currently on screen changes. The next getView redraws the button from
     * isSelected(), so the contact's own state must also be updated for the change to last after
     * scrolling.
     */
    public void updateHolderButton(EversnapContact contact, boolean enabled, int textId) {
        HolderInvite holder = findHolder(contact);
        if (holder != null) {
            holder.getActionButton().setEnabled(enabled);
            holder.getActionButton().setText(textId);
        }
    }

    public HolderInvite findHolder(EversnapContact contact) {
        // Only the list's visible children are scanned, so a contact scrolled out of view gives
        // null. Rows are matched by the id stored through setContactId, and the first match wins.
        for (int i = 0; i < listView.getChildCount(); i++) {
            Object tag = listView.getChildAt(i).getTag();
            if (tag != null && tag instanceof HolderInvite) {
                HolderInvite holder = (HolderInvite) tag;
                if (holder.getContactId() == contact.getId()) {
                    return holder;
                }
            }
        }
        return null;
    }

    public void setListener(OnInviteClickListener listener) {
        this.listener = listener;
    }

    /**
     * Holds the views of one contact row and the id of the contact last bound to it, so the row
     * can be found and updated without rebinding.
     */
    public class HolderInvite {

        public final CircleImageView avatar;
        public final TextView nameView;
        public final Button actionButton;
        public final LinearLayout detailsLayout;
        public final LinearLayout statusLayout;
        public final View divider;
        public long contactId;

        public HolderInvite(View itemView) {
            avatar = (CircleImageView) itemView.findViewById(R.id.avatar);
            nameView = (TextView) itemView.findViewById(R.id.name);
            actionButton = (Button) itemView.findViewById(R.id.invite);
            detailsLayout = (LinearLayout) itemView.findViewById(R.id.contact_details);
            statusLayout = (LinearLayout) itemView.findViewById(R.id.recipient_status);
            divider = itemView.findViewById(R.id.divider);
        }

        public CircleImageView getAvatar() {
            return avatar;
        }

        public TextView getNameView() {
            return nameView;
        }

        public long getContactId() {
            return contactId;
        }

        public Button getActionButton() {
            return actionButton;
        }

        public void clearDetailViews() {
            removeDetailViews();
        }

        /**
         * Returns the id it was given, unchanged.
         */
        public long setContactId(long contactId) {
            this.contactId = contactId;
            return contactId;
        }

        public void addDetailViewsFor(int position, ArrayList<EversnapContactDetail> contactDetails) {
            addDetailViews(contactDetails, position);
        }

        public void bindStatusFor(EversnapContact contact, ArrayList<EversnapContactDetail> contactDetails) {
            bindStatus(contact, contactDetails);
        }

        public final void removeDetailViews() {
            detailsLayout.removeAllViews();
        }

        public final void addDetailViews(ArrayList<EversnapContactDetail> contactDetails, final int position) {
            // Detail rows appear only when the contact has two or more details. A single detail is
            // shown as text by bindStatus instead, and a null or empty list adds nothing.
            if (contactDetails != null && contactDetails.size() > 1) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;

                for (final EversnapContactDetail detail : contactDetails) {
                    View view = getInflater().inflate(R.layout.list_item_invite_detail, detailsLayout, false);
                    TextView valueView = (TextView) view.findViewById(R.id.value);
                    valueView.setText(detail.getValue());
                    // The click keeps the adapter position, not the contact, and reads
                    // getItem(position) when tapped. setListener must have been called first,
                    // because getListener() is used without a check.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            getListener().onInviteClick(getItem(position), detail, getActionButton());
                        }
                    });
                    detailsLayout.addView(view);
                }
            }
        }

        public final void bindStatus(EversnapContact contact, ArrayList<EversnapContactDetail> contactDetails) {
            // The layout is cleared first; otherwise a recycled row would keep the previous
            // contact's status views.
            statusLayout.removeAllViews();
            // A contact whose details can't be read has none.
            if (contactDetails == null) contactDetails = new ArrayList<>();
            // A contact with a positive user id shows the already-joined text with the divider
            // visible. Otherwise a single detail is shown as text, and zero or several details are
            // shown as icon counts.
            if (contact.getUserId() > 0) {
                divider.setVisibility(View.VISIBLE);
                addStatusText(statusLayout, context.getString(R.string.already_joined));
            } else if (contactDetails.size() == 1) {
                divider.setVisibility(View.INVISIBLE);
                EversnapContactDetail detail = contactDetails.get(0);
                // A single detail of type 3 shows the mobile label instead of its value; any other
                // type shows the raw value.
                if (detail.getType() == 3) {
                    addStatusText(statusLayout, context.getString(R.string.mobile));
                } else {
                    addStatusText(statusLayout, detail.getValue());
                }
            } else {
                divider.setVisibility(View.INVISIBLE);
                // This branch is also reached with an empty detail list, where only the facebook
                // icon can appear.
                addStatusIcons(statusLayout, contact, contactDetails);
            }
        }

        public final void addStatusIcons(LinearLayout statusLayout, EversnapContact contact, ArrayList<EversnapContactDetail> contactDetails) {
            Resources res = context.getResources();
            // Both sides of the icon use the same dimension, so icons are square; the margins are
            // given in pixels.
            LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(res.getDimensionPixelSize(R.dimen.invite_status_icon_size), res.getDimensionPixelSize(R.dimen.invite_status_icon_size));
            imgParams.setMargins(0, 0, 10, 0);
            LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            txtParams.setMargins(10, 0, 10, 0);

            int emailCount = 0;
            int phoneCount = 0;
            // Type 1 details are counted for the email icon and type 2 for the mobile icon; other
            // types are not counted. Example: types 1, 1 and 2 plus a non-empty getFbuid() give an
            // email icon with "2", a mobile icon with "1" and a facebook icon.
            for (EversnapContactDetail detail : contactDetails) {
                if (detail.getType() == 1) {
                    emailCount++;
                } else if (detail.getType() == 2) {
                    phoneCount++;
                }
            }

            if (emailCount > 0) {
                ImageView imageView = new ImageView(context);
                imageView.setLayoutParams(imgParams);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageResource(R.drawable.email);
                statusLayout.addView(imageView);

                TextView textView = new TextView(context);
                textView.setLayoutParams(txtParams);
                textView.setText(String.valueOf(emailCount));
                textView.setTextColor(res.getColor(android.R.color.darker_gray));
                textView.setTextSize(15);
                statusLayout.addView(textView);
            }
            if (phoneCount > 0) {
                ImageView imageView = new ImageView(context);
                imageView.setLayoutParams(imgParams);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageResource(R.drawable.mobile);
                statusLayout.addView(imageView);

                TextView textView = new TextView(context);
                textView.setLayoutParams(txtParams);
                textView.setText(String.valueOf(phoneCount));
                textView.setTextColor(res.getColor(android.R.color.darker_gray));
                textView.setTextSize(15);
                statusLayout.addView(textView);
            }
            // The facebook icon has no count, since it depends only on getFbuid() being non-empty.
            if (!TextUtils.isEmpty(contact.getFbuid())) {
                ImageView imageView = new ImageView(context);
                imageView.setLayoutParams(imgParams);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageResource(R.drawable.facebook);
                statusLayout.addView(imageView);
            }
        }

        public final void addStatusText(LinearLayout statusLayout, String text) {
            TextView textView = new TextView(context);
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            textView.setText(text);
            textView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
            textView.setTextSize(14);
            statusLayout.addView(textView);
        }
    }

    public class FacebookInviteListener implements View.OnClickListener {
        private FacebookInviteListener() {}

        @Override
        public void onClick(View view) {
            // Sharing goes through the target package only when that package offers an activity
            // for image sends. Otherwise a toast asks the user to install the app, and the store
            // page for that package is opened.
            if (findShareOptionsFor("com.facebook.orca") != null) {
                // User has Facebook Messenger installed
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setPackage("com.facebook.orca");
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                sendIntent.setType("image/*");
                if (!TextUtils.isEmpty(imageUri)) {
                    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));
                }
                // The intent is started through the activity given to setShareData, so that method
                // must run before the header is tapped. The request code lets that activity
                // recognise the result.
                getActivity().startActivityForResult(sendIntent, 10121);
                AnalyticsTracker.trackEvent(getContext(), "share-album", "share-album", "Facebook Messenger");
                EverSnapMixPanel.trackSharedAlbum(getContext(), EnumMixPanel.SharedAlbumMethod.FacebookMessenger,
                        EnumMixPanel.SharedAlbumLocation.Bottom_Menu);

            } else {
                CustomToastUtil.showToastResource(getActivity(), R.string.install_facebook_messeger, Toast.LENGTH_LONG);
                Uri marketUri = Uri.parse("market://details?id=com.facebook.orca");
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                getContext().startActivity(marketIntent);
            }
        }
    }

    public final DialogSelectAppUtil.ShareOptions findShareOptionsFor(String targetPackage) {
        // Get user's phone target apps
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/*");
        PackageManager packageManager = getContext().getPackageManager();

        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(sendIntent, 0);

        for (ResolveInfo resolveInfo : resInfo) {
            // Skip User's phone target apps if it does not match with targetPackage
            if (!resolveInfo.activityInfo.packageName.startsWith(targetPackage))
                continue;

            DialogSelectAppUtil.ShareOptions option = new DialogSelectAppUtil.ShareOptions();
            option.setPackageName(resolveInfo.activityInfo.applicationInfo.packageName);
            option.setClassName(resolveInfo.activityInfo.name);
            return option;
        }
        return null;
    }

    private Context getContext() {
        return context;
    }

    /**
     * Share data is read only when the header is tapped, so it can be set at any time after
     * construction, but it must be set before that tap.
     */
    public void setShareData(String shareText, Activity activity, String imageUri) {
        this.shareText = shareText;
        this.activity = activity;
        this.imageUri = imageUri;
    }

    private Activity getActivity() {
        return activity;
    }

    private LayoutInflater getInflater() {
        return inflater;
    }

    private OnInviteClickListener getListener() {
        return listener;
    }

    /**
     * Receives the tapped contact, the chosen detail and that row's button, so the receiver can
     * change the button directly or later through updateHolderButton.
     */
    public interface OnInviteClickListener {
        void onInviteClick(EversnapContact contact, EversnapContactDetail contactDetail, Button actionButton);
    }


}
