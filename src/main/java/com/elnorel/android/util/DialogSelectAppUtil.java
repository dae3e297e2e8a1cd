/*
 * Builds a share chooser from the activities that resolve the given intent, lists them in an
 * AlertDialog through DialogAppAdapter, and when one is picked sends a copy of the intent straight
 * to that activity. Before sending, it appends the share message to any text already in the
 * intent, records the share with both trackers and grants read access to content URIs.
 * ShareOptions carries each entry's label and icon for display, and its package and activity for
 * the explicit intent.
 */
package com.elnorel.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.elnorel.android.R;
import com.elnorel.android.gallery.adapters.DialogAppAdapter;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.gallery.models.MessageSharePic;
import com.elnorel.android.mixpanel.EverSnapMixPanel;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own share chooser: a dialog listing the apps that take the share intent. The intent goes
 * to the app picked, with the album's share message added to its text (with the hashtags for the
 * apps where they are used: Twitter, Instagram, Google+); the share is tracked with the app's name.
 */
public class DialogSelectAppUtil {

    public static void showShareDialog(final Intent intent, final Activity activity, String title,
                                       final MessageSharePic message, final String origin, final ElementGallery element) {
        PackageManager packageManager = activity.getPackageManager();
        // Flag 0 lists every matching activity, not only default ones. An empty result still shows
        // the dialog, with a title and no rows.
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
        // The click handler looks up options by the clicked index, so the adapter must list the
        // options in this same order.
        final ArrayList<ShareOptions> options = new ArrayList<>(resolveInfos.size());
        for (ResolveInfo resolveInfo : resolveInfos) {
            ShareOptions option = new ShareOptions();
            option.setPackageName(resolveInfo.activityInfo.packageName);
            option.setClassName(resolveInfo.activityInfo.name);
            // loadLabel returns a CharSequence; this String is both the text shown in the list and
            // the app name sent to the trackers.
            option.label = String.valueOf(resolveInfo.loadLabel(packageManager));
            option.icon = resolveInfo.loadIcon(packageManager);
            options.add(option);
        }
        DialogAppAdapter adapter = new DialogAppAdapter(activity);
        adapter.setOptions(options);

        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ShareOptions option = options.get(which);
                        // Copies the original intent and targets the chosen activity directly,
                        // bypassing the system chooser.
                        Intent target = new Intent(intent);
                        target.setClassName(option.getPackageName(), option.getClassName());
                        // Lets the chosen app read any content URIs the intent carries.
                        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        if (message != null) {
                            String packageName = option.getPackageName();
                            // Matching is by package prefix, so any package beginning with one of
                            // these names, such as com.twitter.android, qualifies.
                            boolean withHashtags = packageName.startsWith("com.twitter")
                                    || packageName.startsWith("com.instagram")
                                    || packageName.startsWith("com.google.android.apps.plus");
                            // Read from the original intent rather than from the copy.
                            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                            // The format takes three arguments: sender, link, and recipient only
                            // for the prefixed apps. Every other app, or a null recipient, gets an
                            // empty string.
                            String shareMessage = activity.getString(R.string.share_pic_msg, message.sender, message.link,
                                    withHashtags && message.recipient != null ? message.recipient : "");
                            // Existing text is kept and the message follows after a blank line.
                            // For example, "Look" becomes "Look" plus two newlines plus the
                            // message; with no text, only the message is sent.
                            target.putExtra(Intent.EXTRA_TEXT, text == null ? shareMessage : text + "\n\n" + shareMessage);
                        }
                        EverSnapMixPanel.trackSharedPhoto(activity, option.getLabel(),
                                element != null ? element.getType() : ElementGallery.TypeElementGallery.PICTURES);
                        AnalyticsTracker.trackEvent(activity, origin, "share", option.getLabel());
                        // startActivity throws ActivityNotFoundException if the chosen activity is
                        // no longer installed by the time it is picked.
                        activity.startActivity(target);
                    }
                })
                .show();
    }

    /**
     * One app that can take a share: its name and icon for the list, and the package and activity the
     * intent is sent to.
     */
    public static class ShareOptions {
        public String label;
        public Drawable icon;
        /**
         * The package and class name together form the explicit component set on the outgoing
         * intent.
         */
        public String packageName;
        public String className;

        public String getLabel() {
            return label;
        }

        public Drawable getIcon() {
            return icon;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public String getClassName() {
            return className;
        }

        public void setClassName(String className) {
            this.className = className;
        }
    }
}
