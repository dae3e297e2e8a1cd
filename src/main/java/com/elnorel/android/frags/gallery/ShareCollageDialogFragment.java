package com.elnorel.android.frags.gallery;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.pinterest.pinit.PinItButton;
import com.pinterest.pinit.PinItListener;
import com.elnorel.android.R;
import com.elnorel.android.activity.InviteActivity;
import com.elnorel.android.gallery.adapters.GalleryThumbAdapter;
import com.elnorel.android.mixpanel.EnumMixPanel;
import com.elnorel.android.mixpanel.EverSnapMixPanel;
import com.elnorel.android.task.GetAlbumCollageTask;
import com.elnorel.android.util.AnalyticsTracker;
import com.elnorel.android.util.AnimationUtil;
import com.elnorel.android.util.CustomToastUtil;
import com.elnorel.android.util.DialogSelectAppUtil;
import com.elnorel.android.util.FontsUtil;
import com.elnorel.android.util.Utils;

import icepick.State;

import java.io.File;
import java.util.List;

public class ShareCollageDialogFragment extends DialogFragment {
    /**
     * Album fields copied from the arguments in onCreate; albumTitle and albumHashtags go into the
     * share texts, inviteCode into shareUrl, and screenFrom picks the analytics location.
     */
    public long albumId;
    public String albumTitle;
    public String albumHashtags;
    public String inviteCode;
    public String screenFrom;
    /**
     * Built in onStart from inviteCode and null before that; used in the share texts, the Pin It
     * button and the Facebook link.
     */
    public String shareUrl;
    /**
     * View references below are assigned in onViewCreated and read by the task callbacks and by
     * bindShareButtons.
     */
    public ProgressBar progressBar;
    public ImageView collageImageView;
    public PinItButton pinItButton;
    public ImageButton facebookButton;
    public ImageButton twitterButton;
    public ImageButton instagramButton;
    public ImageButton googlePlusButton;
    public ImageButton gmailButton;
    public ImageButton smsButton;
    public Button otherAppButton;
    public TextView statusTextView;
    public List<ResolveInfo> resolveInfos;
    /**
     * Temporary PNG of the loaded collage; null until the image is ready, deleted in onDismiss.
     */
    public File collageFile;

    /**
     * Saved and restored by ShareCollageDialogFragment$$Icepick; it selects the status text in
     * onActivityCreated.
     */
    @State public boolean automatic;
    /**
     * True once the dialog window has its slide animation; onViewCreated styles the window only
     * while this is false. It is not saved, so a recreated fragment starts with false.
     */
    public boolean windowStyled;

    @Override public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only on recreation: the two static values written by onSaveInstanceState are put back,
        // replacing whatever the adapter currently holds.
        if (savedInstanceState != null) {
            GalleryThumbAdapter.verboseLogging = savedInstanceState.getBoolean(GalleryThumbAdapter.openedKey);
            GalleryThumbAdapter.instanceCounter = savedInstanceState.getInt(GalleryThumbAdapter.numOpenedKey);
        }

        if (automatic) {
            statusTextView.setText(R.string.textview_share_new_album_ready);
        } else {
            statusTextView.setText(R.string.textview_preparing_collage);
        }

        // The callbacks run later, after the task finishes, so they must cope with the fragment
        // having left the screen in the meantime.
        new GetAlbumCollageTask(getActivity(), albumId, progressBar, new GetAlbumCollageTask.Listener() {
            // A local collage only produces a toast: nothing is loaded into the image view and
            // bindShareButtons is never called on this path, so the share buttons get no
            // listeners.
            @Override public void onLocalCollage(String localImagePath) {
                CustomToastUtil.showToastResource(getActivity(), R.string.toast_collage_exist, Toast.LENGTH_LONG);
            }

            @Override public void onRemoteCollage(final String collageUrl) {
                // Returns before touching Glide or any view when the fragment is detached or not
                // visible.
                if (isDetached() || !isVisible()) return;

                Glide.with(getActivity())
                        .load(collageUrl)
                        .placeholder(R.drawable.chat_file_download_btn_bg)
                        .listener(new RequestListener<String, GlideDrawable>() {
                            // A failed load closes the dialog; returning true tells Glide the
                            // failure is handled, so it does not apply its own error handling to
                            // the target.
                            @Override public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                dismiss();
                                return true;
                            }

                            // Returning false lets Glide still put the drawable into
                            // collageImageView after this code runs.
                            @Override public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                AnimationUtil.fadeIn(pinItButton, 500);


                                try {
                                    // The file always goes to the same fixed path on external
                                    // storage, so each load overwrites the previous collage.
                                    // collageFile is assigned before writing, so if the write
                                    // throws it stays non-null and the buttons below are still
                                    // bound.
                                    collageFile = new File(Environment.getExternalStorageDirectory() + File.separator + "temporary_file.png");
                                    if (!collageFile.exists()) {
                                        collageFile.createNewFile();
                                    }
                                    Bitmap bitmap = Utils.drawableToBitmap(resource);
                                    Utils.saveBitmapAsPng(bitmap, collageFile);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Click listeners exist only from here on, so the share buttons
                                // react only after a successful remote load.
                                bindShareButtons();
                                return false;
                            }
                        })
                        .into(collageImageView);

                // The Pin It data is set right away, before the image arrives; shareUrl is
                // whatever onStart has built by the time this callback runs.
                pinItButton.setImageUrl(collageUrl);
                pinItButton.setUrl(shareUrl);
                pinItButton.setDescription(getString(R.string.share_album_content, albumTitle, shareUrl, albumHashtags));
                // Hidden right after setup. onResourceReady passes this button to
                // AnimationUtil.fadeIn once the image arrives.
                pinItButton.setVisibility(View.GONE);
            }
        }).executeTask();

        // installed apps that can receive a shared image
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/*");
        // Queried with no flags; the buttons that read this list are bound only later, in
        // onResourceReady.
        resolveInfos = getActivity().getPackageManager().queryIntentActivities(sendIntent, 0);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with an arguments Bundle, otherwise args is null and the
        // first getLong throws. A missing string key yields null, and screenFrom must be present
        // because trackShareMethod calls equals on it.
        final Bundle args = getArguments();
        albumId = args.getLong("album_id");
        albumTitle = args.getString("album_title");
        albumHashtags = args.getString("album_hashtags");
        inviteCode = args.getString("invite_code");
        screenFrom = args.getString("screen_from");
    }

    @Override public View onCreateView(LayoutInflater inflater,
                                       ViewGroup container,
                                       Bundle savedInstanceState) {
        // attachToRoot is false because DialogFragment places the returned view into its dialog
        // itself.
        return inflater.inflate(R.layout.frag_share_collage_dialog, container, false);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Clears the static flag that onActivityCreated may have restored; instanceCounter is left
        // unchanged.
        GalleryThumbAdapter.verboseLogging = false;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The temporary collage is removed here, also when the fragment is destroyed (onDestroyView
        // dismisses the dialog), but not when the screen only stops: an app it was shared to may
        // still read it.
        if (collageFile != null && collageFile.exists()) {
            collageFile.delete();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // keep the gallery thumb adapter's open state across recreation
        outState.putBoolean(GalleryThumbAdapter.openedKey, GalleryThumbAdapter.verboseLogging);
        outState.putInt(GalleryThumbAdapter.numOpenedKey, GalleryThumbAdapter.instanceCounter);
    }

    /**
     * Returns early when there is no dialog, as when the fragment is not shown as a dialog;
     * shareUrl then stays null and the screen is not tracked.
     */
    @Override public void onStart() {
        super.onStart();
        if (getDialog() == null) return;

        getDialog().getWindow().setWindowAnimations(R.style.DialogSlideAnim);
        windowStyled = true;

        // Rebuilt on every start from inviteCode.
        shareUrl = Utils.buildApiUrl(getActivity(), inviteCode);
        AnalyticsTracker.trackScreen(getActivity(), "share-album");
    }

    /**
     * Unlike onStart, this uses getDialog() without a null check while windowStyled is false, so
     * the fragment has to be shown as a dialog.
     */
    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!windowStyled) {
            getDialog().getWindow().setWindowAnimations(R.style.DialogSlideAnim);
            // requestFeature has to run before the dialog's content is set, which DialogFragment
            // does after onViewCreated, so this must stay here rather than in onStart.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // An ARGB value with alpha 0 gives a fully transparent window background, so only the
            // inflated layout's own background shows.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
            windowStyled = true;
        }

        pinItButton = (PinItButton) view.findViewById(R.id.pinItButton);
        // Partner id and debug mode are static settings on PinItButton, applied here before the
        // button can be shown or clicked.
        PinItButton.setPartnerId(getString(R.string.pinterest_app_id));
        PinItButton.setDebugMode(false);

        progressBar = (ProgressBar) view.findViewById(R.id.frag_share_collage_dialog_progress_bar);
        collageImageView = (ImageView) view.findViewById(R.id.imageview_collage);
        facebookButton = (ImageButton) view.findViewById(R.id.button_facebook);
        twitterButton = (ImageButton) view.findViewById(R.id.button_twitter);
        instagramButton = (ImageButton) view.findViewById(R.id.button_instagram);
        googlePlusButton = (ImageButton) view.findViewById(R.id.button_google_plus);
        gmailButton = (ImageButton) view.findViewById(R.id.button_gmail);
        smsButton = (ImageButton) view.findViewById(R.id.button_sms);
        otherAppButton = (Button) view.findViewById(R.id.button_other_app);
        statusTextView = (TextView) view.findViewById(R.id.share_collage_status_text_view);
        statusTextView.setTypeface(FontsUtil.getTypeface(2, getActivity()));

        pinItButton.setListener(new PinItListener() {
            // Only a successful pin is counted in analytics; exceptions are printed.
            @Override public void onComplete(boolean success) {
                if (success) {
                    AnalyticsTracker.trackEvent(getActivity(), "share-album", "share-album", "Pinterest");
                }
            }

            @Override public void onException(Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Attaches click listeners to the seven app buttons; it is called from onResourceReady, so the
     * views from onViewCreated and resolveInfos are expected to be set. Calling it again replaces
     * the listeners.
     */
    public final void bindShareButtons() {
        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Matching is by package prefix, so any package starting with com.twitter
                // qualifies, and the first match in resolveInfos order wins.
                DialogSelectAppUtil.ShareOptions shareOptions = findShareOptions("com.twitter");
                if (shareOptions != null) {
                    AnalyticsTracker.trackEvent(getActivity(), "share-album", "share-album", "Twitter");
                    Intent intent = createShareIntent(collageFile, getString(R.string.share_album_content, albumTitle, shareUrl, albumHashtags));
                    // Setting the class name sends the intent straight to that one activity
                    // instead of showing a chooser.
                    intent.setClassName(shareOptions.getPackageName(), shareOptions.getClassName());
                    trackShareMethod(EnumMixPanel.SharedAlbumMethod.Twitter);
                    startActivity(intent);
                } else {
                    // When no matching app is found, a toast explains it and the app's store page
                    // is opened through a market: URI.
                    CustomToastUtil.showToastResource(getActivity(), R.string.app_twitter_is_not_installed, Toast.LENGTH_LONG);
                    Uri marketUri = Uri.parse("market://details?id=com.twitter.android");
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                    startActivity(marketIntent);
                }

            }
        });

        instagramButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                DialogSelectAppUtil.ShareOptions shareOptions = findShareOptions("com.instagram.android");
                if (shareOptions != null) {
                    AnalyticsTracker.trackEvent(getActivity(), "share-album", "share-album", "Instagram");
                    Intent intent = createShareIntent(collageFile, getString(R.string.share_album_content, albumTitle, shareUrl, albumHashtags));
                    intent.setClassName(shareOptions.getPackageName(), shareOptions.getClassName());
                    trackShareMethod(EnumMixPanel.SharedAlbumMethod.Instagram);
                    startActivity(intent);
                } else {
                    CustomToastUtil.showToastResource(getActivity(), R.string.app_instagram_is_not_installed, Toast.LENGTH_LONG);
                    Uri marketUri = Uri.parse("market://details?id=com.instagram.android");
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                    startActivity(marketIntent);
                }
            }
        });

        gmailButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                DialogSelectAppUtil.ShareOptions shareOptions = findShareOptions("com.google.android.gm");
                // Falls back to the stock email app when no Gmail activity is found; the store
                // link in the else branch still opens Gmail's page.
                if (shareOptions == null) shareOptions = findShareOptions("com.android.email");
                if (shareOptions != null) {
                    // An empty string takes the place of albumHashtags, and a subject is added for
                    // email clients.
                    Intent intent = createShareIntent(collageFile, getString(R.string.share_album_content, albumTitle, shareUrl, ""));
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_album_subject, albumTitle));
                    intent.setClassName(shareOptions.getPackageName(), shareOptions.getClassName());
                    trackShareMethod(EnumMixPanel.SharedAlbumMethod.Gmail);
                    startActivity(intent);
                    AnalyticsTracker.trackEvent(getActivity(), "share-album", "share-album", "Email");
                } else {
                    CustomToastUtil.showToastResource(getActivity(), R.string.app_gmail_is_not_installed, Toast.LENGTH_LONG);
                    Uri marketUri = Uri.parse("market://details?id=com.google.android.gm");
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                    startActivity(marketIntent);
                }
            }
        });

        smsButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The whole SMS path sits in a try block: any exception, such as no app handling
                // smsto:, prints the stack trace and shows a toast.
                try {
                    AnalyticsTracker.trackEvent(getActivity(), "share-album", "share-album", "SMS");
                    Uri smsUri = Uri.parse("smsto:");
                    Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
                    intent.putExtra("sms_body", getString(R.string.share_album_content, albumTitle, shareUrl, ""));
                    // The collage is attached only when collageFile has been set;
                    // FileProvider.getUriForFile accepts only files under a path declared for that
                    // authority.
                    if (collageFile != null)
                        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), "com.elnorel.android.provider", collageFile));
                    trackShareMethod(EnumMixPanel.SharedAlbumMethod.SMS);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    CustomToastUtil.showToastResource(getActivity(), R.string.toast_cannot_make_sms_action, Toast.LENGTH_LONG);
                }
            }
        });

        otherAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // share to other apps on device
                try {
                    AnalyticsTracker.trackEvent(getActivity(), "share-album", "share-album", "Other app");
                    // Passing no file makes createShareIntent produce a text/plain intent, so the
                    // chooser lists text receivers; sms_body carries the same text for SMS apps.
                    Intent intent = createShareIntent(null, getString(R.string.share_album_content, albumTitle, shareUrl, ""));
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.evershare_message_title));
                    intent.putExtra("sms_body", getString(R.string.share_album_content, albumTitle, shareUrl, ""));
                    trackShareMethod(EnumMixPanel.SharedAlbumMethod.Other);
                    startActivity(Intent.createChooser(intent, getString(R.string.dialog_share_chooser_title)));
                } catch (Exception e) {

                }
            }
        });

        googlePlusButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                DialogSelectAppUtil.ShareOptions shareOptions = findShareOptions("com.google.android.apps.plus");
                if (shareOptions != null) {
                    Intent intent = createShareIntent(collageFile, getString(R.string.share_album_content, albumTitle, shareUrl, albumHashtags));
                    intent.setClassName(shareOptions.getPackageName(), shareOptions.getClassName());
                    trackShareMethod(EnumMixPanel.SharedAlbumMethod.GooglePlus);
                    AnalyticsTracker.trackEvent(getActivity(), "share-album", "share-album", "GooglePlus");
                    startActivity(intent);
                } else {
                    CustomToastUtil.showToastResource(getActivity(), R.string.app_google_plus_is_not_installed, Toast.LENGTH_LONG);
                    Uri marketUri = Uri.parse("market://details?id=com.google.android.apps.plus");
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                    startActivity(marketIntent);
                }
            }
        });

        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final DialogSelectAppUtil.ShareOptions shareOptions = findShareOptions("com.facebook.katana");
                if (shareOptions != null) {
                    AnalyticsTracker.trackEvent(getActivity(), "share-album", "share-album", "Facebook");
                    trackShareMethod(EnumMixPanel.SharedAlbumMethod.Facebook);
                    // Facebook gets a link, not the collage file: the package check only decides
                    // between opening ShareDialog and sending the user to the store.
                    ShareLinkContent content = new ShareLinkContent.Builder()
                            .setContentTitle(albumTitle)
                            .setContentDescription(getString(R.string.share_album_subject, albumTitle))
                            .setContentUrl(Uri.parse(shareUrl))
                            .build();
                    ShareDialog.show(getActivity(), content);
                } else {
                    CustomToastUtil.showToastResource(getActivity(), R.string.app_facebook_is_not_installed, Toast.LENGTH_LONG);
                    Uri marketUri = Uri.parse("market://details?id=com.facebook.katana");
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                    startActivity(marketIntent);
                }
            }
        });
    }

    /**
     * Must be called before onActivityCreated, which reads automatic to pick the status text.
     */
    public void setAutomatic(boolean automatic) {
        this.automatic = automatic;
    }

    /**
     * Scans resolveInfos in order and returns the first activity whose package starts with the
     * given prefix, or null. For example, a prefix of "com.google.android.gm" also matches
     * "com.google.android.gms" if that entry comes first.
     */
    public final DialogSelectAppUtil.ShareOptions findShareOptions(String packageName) {
        for (ResolveInfo resolveInfo : resolveInfos) {
            if (resolveInfo.activityInfo.packageName.startsWith(packageName)) {
                DialogSelectAppUtil.ShareOptions shareOptions = new DialogSelectAppUtil.ShareOptions();
                // The package name is taken from applicationInfo, while the match used
                // activityInfo.packageName; the class name is the activity's full name, ready for
                // setClassName.
                shareOptions.setPackageName(resolveInfo.activityInfo.applicationInfo.packageName);
                shareOptions.setClassName(resolveInfo.activityInfo.name);
                return shareOptions;
            }
        }
        return null;
    }

    /**
     * InviteActivity maps to the Invite location and GalleryThumbs to Auto_open; any other
     * screenFrom value records nothing.
     */
    public final void trackShareMethod(EnumMixPanel.SharedAlbumMethod method) {
        if (screenFrom.equals(InviteActivity.class.getName())) {
            EverSnapMixPanel.trackSharedAlbum(getActivity(), method, EnumMixPanel.SharedAlbumLocation.Invite);
        } else if (screenFrom.equals(GalleryThumbs.class.getName())) {
            EverSnapMixPanel.trackSharedAlbum(getActivity(), method, EnumMixPanel.SharedAlbumLocation.Auto_open);
        }
    }

    public final Intent createShareIntent(File stream, String textContent) {
        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity());
        if (stream != null)
            builder.setType("image/*").setStream(FileProvider.getUriForFile(getContext(), "com.elnorel.android.provider", stream));

        if (textContent != null) {
            builder.setText(textContent);
            if(stream == null){
                builder.setType("text/plain");
            }
        }

        return builder.getIntent();
    }
}
