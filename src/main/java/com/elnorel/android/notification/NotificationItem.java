/*
 * Models one app notification and turns it into an Android Notification. createFromType maps an
 * integer type code to a concrete subclass, or to null. Subclasses supply populate, which fills
 * message; getTicker; addActions, which appends button Actions to the shared actions list;
 * getLayoutStyle; and createIntent. buildStyledNotification uses getLayoutStyle to pick one of
 * three layouts: a custom RemoteViews layout with buttons drawn into its expanded view, a compact
 * builder-based layout with standard actions, or a plain big-text style. Message text is produced
 * lazily by getPlainMessage, and the action helpers build the PendingIntents behind each button.
 */
package com.elnorel.android.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.R;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.elnorel.android.activity.EversnapDrawerActivity;
import com.elnorel.android.gallery.IntentGalleryFactory;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.gallery.models.PictureGallery;
import com.elnorel.android.gallery.models.VideoGallery;
import com.elnorel.android.notification.types.NotificationAccountSettings;
import com.elnorel.android.notification.types.NotificationAlbumJoined;
import com.elnorel.android.notification.types.NotificationAskForPics;
import com.elnorel.android.notification.types.NotificationComment;
import com.elnorel.android.notification.types.NotificationGenericCreateAlbum;
import com.elnorel.android.notification.types.NotificationGenericOpenProfile;
import com.elnorel.android.notification.types.NotificationInvitationAlbum;
import com.elnorel.android.notification.types.NotificationLike;
import com.elnorel.android.notification.types.NotificationLikeComment;
import com.elnorel.android.notification.types.NotificationOpenAlbum;
import com.elnorel.android.notification.types.NotificationOpenExternalUrl;
import com.elnorel.android.notification.types.NotificationPhoto;
import com.elnorel.android.notification.types.NotificationSuggestedAlbum;
import com.elnorel.android.notification.types.NotificationTag;
import com.elnorel.android.notification.types.NotificationUser;
import com.elnorel.android.services.NotificationService;
import com.elnorel.android.util.AnalyticsTracker;
import com.elnorel.android.util.Utils;

import java.util.ArrayList;
import java.util.StringTokenizer;

public abstract class NotificationItem  {
    
    public long albumId;
    public String headline;
    public String thumbUrl;
    /**
     * The code chosen by createFromType; several codes share one subclass, so subclasses can read
     * this field to tell them apart.
     */
    public int type;
    public String otherUsers;
    public long itemId;
    /**
     * Passed to createGalleryIntent to choose a video or picture element, and sent to
     * NotificationService by addServiceAction.
     */
    public int itemType;
    public boolean seen;
    /**
     * May contain <b> tags. It stays null until setMessage or populate fills it, and
     * getPlainMessage triggers populate on first use.
     */
    public String message;
    public String albumTitle;
    /**
     * isSameAs compares this exactly, so two items built at different moments differ unless
     * setTimestamp aligns them.
     */
    public long timestamp;
    public int count;
    public long createdTime;
    public long updatedTime;
    public String extra;
    
    /**
     * Each build method runs addActions, which appends to this list. The detailed layout shows at
     * most the first three entries, while the compact layout passes every entry to the builder.
     */
    public ArrayList<Action> actions = new ArrayList<Action>(3);
    
    /**
     * One notification button, made of a drawable resource for the icon, a label and the
     * PendingIntent fired on click. It is Parcelable so it can be carried inside a Parcel.
     */
    public static class Action implements Parcelable {
        public int icon;
        public CharSequence title;
        public PendingIntent intent;

        public Action(int icon, CharSequence title, PendingIntent intent) {
            this.icon = icon;
            this.title = title;
            this.intent = intent;
        }

        @Override
        public Action clone() {
            return new Action(
                icon, title, intent);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(icon);
            TextUtils.writeToParcel(title, out, flags);

            if (intent != null) {
                out.writeInt(1);
                intent.writeToParcel(out, flags);
            } else {
                out.writeInt(0);
            }
        }

        /**
         * Reads the fields back in writeToParcel's order. A 0 marker leaves intent null.
         */
        private Action(Parcel in) {
            icon = in.readInt();
            title = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);

            if (in.readInt() == 1) {
                intent = PendingIntent.CREATOR.createFromParcel(in);
            }
        }

        /**
         * Parcelable requires this static CREATOR to rebuild Actions and arrays of them from a
         * Parcel.
         */
        public static final Parcelable.Creator<Action> CREATOR =
                new Parcelable.Creator<Action>() {
                    @Override
                    public Action createFromParcel(Parcel in) {
                        return new Action(in);
                    }
                    @Override
                    public Action[] newArray(int size) {
                        return new Action[size];
                    }
                };
    }
    
    public NotificationItem(int type) {
        this.type = type;
        // Starts as the wall-clock time in milliseconds at construction; setTimestamp can replace
        // it.
        this.timestamp = System.currentTimeMillis();
    }
    
    @Override
    public String toString() {
        String string = "Album Title: " + albumTitle;
        string += "\nThumb URL: " + thumbUrl;
        string += "\nOther Users: " + otherUsers;
        string += "\nMessage: " + message;
        return string;
    }
    
    @SuppressWarnings("deprecation")
    public static Notification buildNotification(Context context, NotificationCompat.Builder builder, 
    		int icon, Bitmap leftIcon, Bitmap rightIcon, String text, String title, String ticket, int id) {
        
        // Builds the notification from the builder, then replaces its content view with a custom
        // layout. The shown text and title therefore come from the arguments here, not from values
        // set earlier on the builder.
        builder.setAutoCancel(true);
        builder.setSmallIcon(icon);
        builder.setTicker(ticket);
        Notification notification = builder.build();
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_item);
        remoteViews.setTextViewText(R.id.text, text);
        remoteViews.setTextViewText(R.id.title, title);
        // The small icon resource is drawn again on the right of the layout, and leftIcon goes
        // into the left icon slot.
        remoteViews.setImageViewResource(R.id.right_icon, icon);
        remoteViews.setViewVisibility(R.id.right_icon, View.VISIBLE );
        remoteViews.setImageViewBitmap(android.support.v7.palette.R.id.icon, leftIcon);
        
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
        	remoteViews.setViewVisibility(R.id.time, View.VISIBLE);
        	// Calls setTime by name on the time view, passing the built notification's when value.
        	remoteViews.setLong(R.id.time, "setTime", notification.when);
        	// The big image falls back to leftIcon when rightIcon is null. Either bitmap may
        	// itself be null.
        	if(rightIcon != null) {
        		remoteViews.setImageViewBitmap(R.id.big_image, rightIcon);
        	} else {
        		remoteViews.setImageViewBitmap(R.id.big_image, leftIcon);
        	}
        	remoteViews.setViewVisibility(R.id.big_image, View.VISIBLE);
        	// The same RemoteViews object becomes both the collapsed and the expanded view, so
        	// buttons that applyActions adds later also show up in the collapsed view.
        	setContentView(notification, remoteViews);
        	setBigContentView(notification, remoteViews);
        } else {	
        	setContentView(notification, remoteViews);
        }
        
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        
        return notification;
    }
    
    /**
     * Assigns the content view field; buildNotification calls this on every API level.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
	public static void setContentView(Notification notification, RemoteViews remoteViews) {
    	notification.contentView = remoteViews;
    }
    
    /**
     * bigContentView exists only from Jelly Bean onward, and buildNotification calls this only on
     * those levels.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void setBigContentView(Notification notification, RemoteViews remoteViews) {
		notification.bigContentView = remoteViews;
    }
    
    /**
     * Codes that share a subclass still keep their own value in type; for example, 21 yields a
     * NotificationLike whose type is 21. Code -1 yields a suggested-album item only while
     * Utils.suggestedAlbumNotifications is true. Unlisted codes such as 2, 37 or 40 return null,
     * so callers must check the result.
     */
    public static NotificationItem createFromType(int type) {
        switch (type) {
            case 12:
            case 13:
            case 14:
            case 15:
                return new NotificationComment(type);
            case 19:
            case 20:
            case 21:
            case 22:
                return new NotificationLike(type);
            case 23:
            case 24:
            case 25:
            case 26:
                return new NotificationLikeComment(type);
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
                return  new NotificationTag(type);
            case 35:
                return new NotificationInvitationAlbum(type);
            case 36:
                return new NotificationAskForPics(type);
            case 38:
                return new NotificationAlbumJoined(type);
            case -1:
                if(Utils.suggestedAlbumNotifications)
                    return new NotificationSuggestedAlbum(type);
                else
                    return null;
            case 1:
            case 4:
            case 8:
            case 9:
            case 10:
            case 11:
                return new NotificationPhoto(type);
            case 3:
            case 16:
            case 17:
            case 18:
                return new NotificationUser(type);
            case 39:
                return new NotificationGenericCreateAlbum(type);
            case 42:
            case 43:
                return new NotificationGenericOpenProfile(type);
            case 44:
                return new NotificationAccountSettings(type);
            case 45:
                return new NotificationOpenAlbum(type);
            case 46:
            	return new NotificationOpenExternalUrl(type);	
            default:
                return null;
        }
    }
    
    public PendingIntent wrapWithBackStack(Context context, Intent intent, int notificationId) {
        // The task stack puts the drawer activity beneath the target intent, so Back from the
        // target lands in the drawer.
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        taskStackBuilder.addNextIntent(getDrawerIntent(context));
        taskStackBuilder.addNextIntent(intent);
        // Each notification's button keeps its own extras. The request code is the complement of
        // the notification's id, because the body's tap holds the id itself for an equal intent.
        return taskStackBuilder.getPendingIntent(~notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    /**
     * The app name; subclasses may override it.
     */
    public String getDefaultTitle(Context context) {
        return context.getString(R.string.app_name);
    }
    
    public abstract String getTicker(Context context);
    
    public boolean isSeen() {
        return seen;
    }

    public String getOtherUsers() {
        return otherUsers;
    }
    
    public long getItemId() {
        return itemId;
    }

    public int getItemType() {
        return itemType;
    }

    public long getTimestamp() {
        return timestamp;
    }
    
    public int getType() {
        return type;
    }
    
    public int getCount() {
        return count;
    }
    
    public String getThumbUrl() {
        // Null becomes an empty string, so callers always get a non-null value.
        if(thumbUrl == null)
            return "";
        else
            return thumbUrl;
    }
    
    public long getCreatedTime() {
        return createdTime;
    }
    
    /**
     * Appends buttons to actions. The build methods pass the notification id as cancelId, and the
     * add*Action helpers use it both in intent extras and in request codes.
     */
    public abstract void addActions(Context context, int cancelId);

    /**
     * 2 selects the detailed custom layout, 1 the compact layout, and any other value the plain
     * big-text style.
     */
    public abstract int getLayoutStyle();

    public Notification buildStyledNotification(Context context, NotificationCompat.Builder builder, int icon, Bitmap leftIcon, Bitmap rightIcon, int id) {
    	switch (getLayoutStyle()) {
    	case 2:
    		return buildDetailedNotification(context, builder, icon, leftIcon, rightIcon, id);
    	case 1:
    		return buildCompactNotification(context, builder, icon, leftIcon, id);
    	default:
    		// This branch builds from the builder exactly as the caller left it: it sets no icon,
    		// title or priority, and it does not run addActions.
    		Notification n = new NotificationCompat.BigTextStyle(builder).bigText(getPlainMessage(context, false)).build();
    		return n;
    	}
    }
    
    public final Notification buildDetailedNotification(Context context, NotificationCompat.Builder builder, int icon, Bitmap leftIcon, Bitmap rightIcon,  int id) {
    	// Builds the custom layout first, because applyActions writes buttons into the
    	// bigContentView that buildNotification creates. addActions must run before applyActions
    	// so the list is filled. applyActions edits the views in place, so its return value is not
    	// needed.
    	Notification notification = buildNotification(context, builder, icon, leftIcon, rightIcon, getPlainMessage(context, false), getDefaultTitle(context), getTicker(context), id);
    	addActions(context, id);
		applyActions(context, notification, actions);
		return notification;
    }
    

    public final Notification buildCompactNotification(Context context, NotificationCompat.Builder builder, int icon, Bitmap leftIcon, int id) {
    	// applyBaseSettings sets priority to low, and the compact path then raises it to high
    	// after the actions are added. BigTextStyle shows the full message when the notification
    	// is expanded.
    	applyBaseSettings(context, builder, icon, leftIcon);
    	addActions(context, id);
		for(Action a: actions) {
			builder.addAction(a.icon,a.title, a.intent);
		}
		builder.setPriority(Notification.PRIORITY_HIGH);
		Notification n = new NotificationCompat.BigTextStyle(builder).bigText(getPlainMessage(context, false)).build();
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		return n;
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static RemoteViews applyActions(Context mContext, Notification mNotification, ArrayList<Action> actions) {
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
    		return mNotification.contentView;
    	}
    	
    	RemoteViews bigContentView = mNotification.bigContentView;
    	
    	if (bigContentView == null) {
    		return null;
    	}
    	    
	    final int actionsCount = actions.size();
	    if (actionsCount > 0) {
	    	bigContentView.setViewVisibility(R.id.actionLayout, View.VISIBLE);
	    	bigContentView.setViewVisibility(R.id.actions, View.VISIBLE);
	        int N = (actionsCount >= 3) ? 3 : actionsCount;
	        bigContentView.removeAllViews(R.id.actions);
	        for (int i = 0; i < N; i++) {
	        	RemoteViews button = createActionView(mContext, actions.get(i));
	        	bigContentView.addView(R.id.actions, button);
	        }
	    }
	    return bigContentView;
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static RemoteViews createActionView(Context mContext, Action action) {
    	// The icon becomes the left compound drawable of the text view. The title serves as both
    	// the label and the content description, and the action's intent fires on click.
    	RemoteViews button = new RemoteViews(mContext.getPackageName(), R.layout.notification_action);
    	button.setTextViewCompoundDrawables(R.id.actionText, action.icon, 0, 0, 0);
    	button.setTextViewText(R.id.actionText, action.title);
    	button.setOnClickPendingIntent(R.id.actionText, action.intent);
    	button.setContentDescription(R.id.actionText, action.title);
    	return button;
    }

    /**
     * A null or empty title, text or ticker is skipped, leaving whatever the builder already held.
     * Computing the text can run populate through getPlainMessage.
     */
    public final void applyBaseSettings(Context context, NotificationCompat.Builder builder, int icon, Bitmap leftIcon) {
    	builder.setAutoCancel(true);
    	builder.setSmallIcon(icon);
    	builder.setPriority(Notification.PRIORITY_LOW);
    	if(leftIcon != null) {
    		builder.setLargeIcon(leftIcon);
    	}
    	String title = getDefaultTitle(context);
        String ticket = getTicker(context);
        String text = getPlainMessage(context, false);
        if (!TextUtils.isEmpty(title)) {
        	builder.setContentTitle(title);
        }
        if (!TextUtils.isEmpty(text)) {
        	builder.setContentText(text);
        }
        if (!TextUtils.isEmpty(ticket)) {
        	builder.setTicker(ticket);
        }
    }
    
    public String getAlbumTitle() {
        return albumTitle;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public void setOtherUsers(String otherUsers) {
        this.otherUsers = otherUsers;
    }
    
    public abstract void populate(Context context);
    
    public void setExtra(String extra) {
        this.extra = extra;
    }
    
    public String getExtra() {
        return extra;
    }
    
	/**
	 * When message is null, this calls populate first, or returns null if there is no context to
	 * populate with. With withMinify true the <b> tags are kept. With false they are stripped, so
	 * "<b>Ann</b> liked" becomes "Ann liked".
	 */
	public String getPlainMessage(Context context, boolean withMinify) {
        if(message == null) {
            if(context == null)
                return null;
            populate(context);
        }
        if(withMinify)
            return message;
        else
            return message.replace("<b>", "").replace("</b>", "");
    }  

    /**
     * Builds a single-element gallery: a VideoGallery when type equals the VIDEO code, otherwise a
     * PictureGallery. The element's type is set from that same code.
     */
    public Intent createGalleryIntent(long albumId, long photoId, int type, boolean fromNotification, String analyticsCategory) {
        ArrayList<ElementGallery> arrayGallery = new ArrayList<>();
        ElementGallery elementGallery = type == ElementGallery.TypeElementGallery.VIDEO.getCode() ? new VideoGallery() : new PictureGallery();
        elementGallery.setMediaId(photoId);
        elementGallery.setType(ElementGallery.TypeElementGallery.fromCode(type));
        arrayGallery.add(elementGallery);
        return IntentGalleryFactory.createGalleryIntent(1, 2, albumId, arrayGallery, 0, fromNotification, true, analyticsCategory);
    }

    /**
     * The bottom entry of the back stack that wrapWithBackStack builds.
     */
    public final Intent getDrawerIntent(Context context) {
        return new Intent(context, EversnapDrawerActivity.class);
    }
    
    public abstract Intent createIntent(Context context, String category);

    public void setType(int type) {
        this.type = type;
    }
    
    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }
    
    /**
     * Requires headline, item id, album id, other users and timestamp to match exactly;
     * createdTime, message and type are not compared.
     */
    public boolean isSameAs(NotificationItem item) {
        return headline.equals(item.getHeadline())
                && itemId == item.getItemId()
                && albumId == item.getAlbumId()
                && otherUsers.equals(item.getOtherUsers())
                && timestamp == item.getTimestamp();
    }
    
    public void setCancelId(int cancelId) {
        createGalleryIntent(albumId, itemId, itemType, true, "push-notification").putExtra("NOTIFICATION_ID_TO_CANCEL", cancelId);
    }
       
    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }
    
    public long getAlbumId() {
        return albumId;
    }

    public void setMessage(String message) {
        this.message = message;
    }
    
    public void setAlbumTitle(String albumTitle) {
        this.albumTitle = albumTitle;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }
    
    public void setItemType(int itemType) {
        this.itemType = itemType;
    }
    
    /**
     * Only code 2 gives the photo title; 1 and every other code give the album title.
     */
    public static String getTypeTitle(int itemType, Context context) {
        switch (itemType) {
        case 1:
            return context.getString(R.string.album);
        case 2:
            return context.getString(R.string.photo);
        default:
            return context.getString(R.string.album);
        }
    }
    
    /**
     * Labels the button with dont_allow_button and the cancel icon. The service intent carries the
     * notification id, item id and item type.
     */
    public void addServiceAction(Context context, int cancelId) {
        Intent intent = new Intent(context, NotificationService.class);
        intent.putExtra("NOTIFICATION_ID_TO_CANCEL", cancelId);
        intent.putExtra("KEY_ITEM_ID_ACTION", itemId);
        intent.putExtra("KEY_ITEM_TYPE", itemType);
        // The notification's id as request code keeps each notification's item apart.
        PendingIntent p = PendingIntent.getService(context, cancelId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        actions.add(new Action(R.drawable.icon_cancel, 
                context.getString(R.string.dont_allow_button), p));
    }
 
    /**
     * Labels the button with allow_button. Its service intent carries only the notification id.
     */
    public void addDismissAction(Context context, int cancelId) {
        Intent intent = new Intent(context, NotificationService.class);
        intent.putExtra("NOTIFICATION_ID_TO_CANCEL", cancelId);
        // The complement of the notification's id keeps each notification's dismiss apart from
        // the service action, which holds the id itself.
        PendingIntent p = PendingIntent.getService(context, ~cancelId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        actions.add(new Action(R.drawable.icon_checked, 
                context.getString(R.string.allow_button), p));
    }
    
    public void addCancelAction(Context context, int cancelId) {
        // Opens the album under the push-notification analytics category and carries the
        // notification id, wrapped in the drawer back stack. Its label is no_thanks_button.
        AnalyticsTracker.AnalyticsBundle bundle = AnalyticsTracker.AnalyticsBundle.ofCategoryLabel("push-notification", null);
        Intent intent = IntentGalleryFactory.createAlbumIntent(albumId, bundle);
        intent.putExtra("NOTIFICATION_ID_TO_CANCEL", cancelId);
        actions.add(new Action(2131231095, 
                context.getString(R.string.no_thanks_button), wrapWithBackStack(context, intent, cancelId)));
    }

    public void setCount(int count) {
        this.count = count;
    }

    // Turns a "/"-separated list of user names into bold HTML text.
    public String formatUsers(Context context, String userNames) {
        String beginHtml = "<b>";
        String endHtml = "</b>";
        String string;
        if (!TextUtils.isEmpty(userNames)) {
            StringTokenizer usersTokenizer = new StringTokenizer(userNames, "/");
            // More than three names: the first two appear in bold, then and_more, then the count
            // of names left, then others. For example, "A/B/C/D/E" gives "<b>A</b>, <b>B</b> " +
            // and_more + " <b>3</b> " + others.
            if (usersTokenizer.countTokens() > 3) {
                string = beginHtml + usersTokenizer.nextToken() + endHtml;
                string += ", " + beginHtml + usersTokenizer.nextToken() + endHtml;
                string += " " + context.getString(R.string.and_more) + " " + beginHtml + usersTokenizer.countTokens() + endHtml;
                string += " " +context.getString(R.string.others);
            } else if (usersTokenizer.countTokens() > 1) {
                string = beginHtml + usersTokenizer.nextToken() + endHtml;
                while (usersTokenizer.countTokens() > 1) {
                    string += ", " + beginHtml + usersTokenizer.nextToken() + endHtml;
                }
                string += " " + context.getString(R.string.and_more);
                string += " " + beginHtml + usersTokenizer.nextToken() + endHtml;
            } else if (usersTokenizer.countTokens() == 1) {
                string = beginHtml + userNames + endHtml;
            } else {
                string = userNames;
            }
        } else {
            string = "";
        }

        return string;
    }
}
