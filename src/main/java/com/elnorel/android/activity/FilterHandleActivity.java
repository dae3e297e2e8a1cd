/*
 * Turns an incoming link into a stack of app screens and launches them, then closes itself without
 * showing any UI. onCreate reads the stored user key and preferences, sorts the link with
 * getUriType, and hands off to one build*Stack method. Each builder returns a TaskStackBuilder
 * whose last intent becomes the visible screen. Invitation, album and token data that cannot be
 * used yet because no user key is stored are written to shared preferences. The next launch,
 * through hasPendingInvitation, or the first-activity flow then picks that data up.
 */
package com.elnorel.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.google.analytics.tracking.android.EasyTracker;
import com.elnorel.android.gallery.IntentGalleryFactory;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.gallery.models.PictureGallery;
import com.elnorel.android.gallery.models.VideoGallery;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.util.AnalyticsTracker;
import com.elnorel.android.util.ApplicationUtil;
import com.elnorel.android.util.DeepLinksUtil;
import com.elnorel.android.util.Utils;
import com.elnorel.android.util.ElnorelAPI;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each public build* method starts with addParentStack for this activity and then appends intents
 * in back-stack order, so the most recently added intent ends up on top when startActivities runs.
 */
public class FilterHandleActivity extends Activity {

    public static final String TAG = FilterHandleActivity.class.getSimpleName();

    // kinds of incoming links, as returned by getUriType()
    private static final int INVITATION_TYPE = 1;
    private static final int HTTP_TYPE = 2;
    private static final int EVERSNAP_TYPE = 3;
    private static final int REFERRER_TYPE = 4;
    /**
     * getUriType returns the literal -1 rather than this constant, so the two values must stay
     * equal for the last branch in onCreate to match.
     */
    private static final int OTHER_TYPE = -1;
    /**
     * Read once in onCreate before any builder runs; an empty or null key makes every builder fall
     * back to the first-activity stack or to storing pending data.
     */
    public String userKey;
    public SharedPreferences preferences;

    /**
     * True if an invitation code or album id was left in preferences by an earlier link; either
     * key alone is enough.
     */
    public static boolean hasPendingInvitation(SharedPreferences preferences) {
        return preferences.contains("pending_invitation_code") || preferences.contains("pending_album_id");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TaskStackBuilder taskStackBuilder = null;
        getWindow().setBackgroundDrawable(null);

        Intent startedIntent = getIntent();
        String getData = "getData: " + startedIntent.getData();

        // Both fields must be assigned before getUriType and the builders run, because the
        // builders read userKey and write to preferences.
        preferences = ElnorelPref.getPreferences(FilterHandleActivity.this);
        userKey = preferences.getString("user_key", null);

        boolean hasPendingInvitation = hasPendingInvitation(preferences);

        // Routing runs only on a fresh start; when the activity is recreated with saved state, no
        // stack is started and finish() is not called here.
        if (savedInstanceState == null) {
            int uriType = getUriType();
            // A stored pending invitation outranks the link type, so even an album or referrer
            // link is sent through buildPendingInvitationStack while old pending data exists.
            if (hasPendingInvitation || uriType == INVITATION_TYPE) {
                taskStackBuilder = buildPendingInvitationStack();
            } else if (uriType == HTTP_TYPE) {
                taskStackBuilder = buildHttpLinkStack();
            } else  if (uriType == EVERSNAP_TYPE) {
                taskStackBuilder = buildEversnapLinkStack(startedIntent);
            } else if (uriType == REFERRER_TYPE) {
                taskStackBuilder = buildReferrerStack(startedIntent);
            } else if (uriType == OTHER_TYPE) {
                startActivity(createFirstActivityIntent());
            }

            // buildReferrerStack can return null after it has already started the first activity
            // itself, so the null check avoids a second launch.
            if (taskStackBuilder != null) {
                taskStackBuilder.startActivities();
            }
            // Finishing right after starting the stack keeps this activity out of the back stack.
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Persists the current staging flag from ElnorelAPI each time the activity is destroyed,
        // which happens after every successful route because of finish().
        ElnorelPref.getPreferences(this)
                       .edit()
                       .putBoolean("isStaging", ElnorelAPI.isStaging)
                       .apply();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Tracker start and stop are paired in onStart and onStop so each visit is counted once.
        EasyTracker.getInstance(this).activityStart(this);
        AnalyticsTracker.trackScreen(this, "links-handler");
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    public final Intent createFirstActivityIntent() {
        return new Intent(this, FirstActivityContainer.class);
    }

    /**
     * Tries each DeepLinksUtil matcher in a fixed order on the full link string and returns at the
     * first match; the drawer intent is already on the stack, so every target opens above the
     * drawer.
     */
    public final TaskStackBuilder buildHttpLinkStack() {
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
        taskStackBuilder.addParentStack(FilterHandleActivity.this);
        taskStackBuilder.addNextIntent(createDrawerIntent(FilterHandleActivity.this));
        try {
            String uri = getIntent().getDataString();
            AnalyticsTracker.AnalyticsBundle bundle = AnalyticsTracker.AnalyticsBundle.ofCategoryLabel("links-handler", "using http protocol");

            // An id of zero or below counts as no match, so each later matcher is tried only after
            // the earlier ones return non-positive values.
            long data = DeepLinksUtil.getAlbumId(Uri.parse(uri));
            if (data > 0) {
                taskStackBuilder.addNextIntent(IntentGalleryFactory.createAlbumIntent(data, bundle));
                return taskStackBuilder;
            }

            // A non-null result is treated as token and album id and replaces the whole stack,
            // because buildAuthenticatedAlbumStack makes its own builder.
            String[] params = DeepLinksUtil.parseAuthParams(Uri.parse(uri));
            if (params != null) {
                taskStackBuilder = buildAuthenticatedAlbumStack(params);
                return taskStackBuilder;
            }

            // For an add-photos link the album screen is pushed under the import screen, so Back
            // from import lands on that album.
            long addPhotosAlbumId = DeepLinksUtil.getAddPhotoId(Uri.parse(uri));
            if (addPhotosAlbumId > 0){
                taskStackBuilder.addNextIntent(IntentGalleryFactory.createAlbumIntent(addPhotosAlbumId, null));
                taskStackBuilder.addNextIntent(ImportGalleryActivity.createIntentForAlbum(this, addPhotosAlbumId, "links-handler"));

                return taskStackBuilder;
            }

            long locationInviteId = DeepLinksUtil.getInviteMemberId(Uri.parse(uri));
            if (locationInviteId > 0) {
                taskStackBuilder.addNextIntent(IntentGalleryFactory.createAlbumIntent(locationInviteId, null));
                taskStackBuilder.addNextIntent(InviteActivity.createIntentForAlbumId(this, locationInviteId, "links-handler"));
                return taskStackBuilder;
            }

            // The gallery gets a one-item list holding a picture with only its id set; the video
            // branch below does the same with a VideoGallery.
            long photoId = DeepLinksUtil.getPhotoId(Uri.parse(uri));
            if (photoId > 0) {
                ElementGallery media = new PictureGallery();
                media.setMediaId(photoId);

                ArrayList<ElementGallery> medias = new ArrayList<ElementGallery>(1);
                medias.add(media);

                taskStackBuilder.addNextIntent(IntentGalleryFactory.createGalleryIntent(2, 2, 0L, medias, 0, false, false, "links-handler"));
                return taskStackBuilder;
            }

            long videoId = DeepLinksUtil.getVideoId(Uri.parse(uri));
            if (videoId > 0) {
                ElementGallery media = new VideoGallery();
                media.setMediaId(videoId);

                ArrayList<ElementGallery> medias = new ArrayList<ElementGallery>(1);
                medias.add(media);

                taskStackBuilder.addNextIntent(IntentGalleryFactory.createGalleryIntent(2, 2, 0L, medias, 0, false, false, "links-handler"));
                return taskStackBuilder;
            }

            long profileId = DeepLinksUtil.getProfileId(Uri.parse(uri));
            if (profileId > 0) {
                taskStackBuilder.addNextIntent(ProfileActivity.createIntent(FilterHandleActivity.this, profileId));
                return taskStackBuilder;
            }

            if(DeepLinksUtil.isAccountSettingsLink(Uri.parse(uri))) {
                taskStackBuilder.addNextIntent(new Intent(this, AccountSettingsActivity.class));
                return taskStackBuilder;
            }

            if (DeepLinksUtil.isNewAlbumLink(Uri.parse(uri))) {
                taskStackBuilder.addNextIntent(CreateAlbumActivity.createImportGalleryIntent(this, "links-handler"));
                return taskStackBuilder;
            }
        } catch (Exception pe) {
            pe.printStackTrace();
        }
        // Reached when no matcher fits, so the user still lands on the drawer.
        return taskStackBuilder;
    }

    /**
     * Used wherever the app has no user key: only the parent stack and the first activity are
     * started.
     */
    public final TaskStackBuilder buildFirstActivityStack() {
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
        taskStackBuilder.addParentStack(FilterHandleActivity.this);
        taskStackBuilder.addNextIntent(createFirstActivityIntent());
        return taskStackBuilder;
    }

    /**
     * Classifies the launching intent: no action gives -1. For http/https, the first path segment
     * decides, so "/i/…" or "/tempt/…" gives INVITATION_TYPE and "/album/…" gives HTTP_TYPE. The
     * Play store details path gives REFERRER_TYPE. For the eversnap scheme, a non-empty
     * invitationcode parameter gives INVITATION_TYPE, otherwise EVERSNAP_TYPE. The market scheme
     * gives REFERRER_TYPE.
     */
    public final int getUriType() {
        if (getIntent().getAction() == null) {
            return -1;
        }

        Uri data = getIntent().getData();
        String scheme = data.getScheme();
        if (scheme.equals("http") || scheme.equals("https")) {
            List<String> segments = data.getPathSegments();
            if (segments != null && segments.size() > 0) {
                String type = segments.get(0);
                if (type.equals("i") || type.equals("tempt")) {
                    return INVITATION_TYPE;
                } else if (type.equals("album") || type.equals("picture") || type.equals("video") || type.equals("account_settings") || type.equals("new_album")) {
                    return HTTP_TYPE;
                }
            }

            // Checked only when the first segment matched none of the listed words, so a store
            // link with a path such as "/store/apps/details" reaches REFERRER_TYPE here.
            String path = data.getPath();
            if (path.equals("/store/apps/details")) {
                return REFERRER_TYPE;
            }
        } else if (scheme.equals("eversnap")) {
            String invitationParam = data.getQueryParameter("invitationcode");
            if (!TextUtils.isEmpty(invitationParam)) {
                return INVITATION_TYPE;
            } else {
                return EVERSNAP_TYPE;
            }
        } else if (scheme.equals("market")) {
            return REFERRER_TYPE;
        }

        return -1;
    }

    /**
     * Gets the invitation code from the link and also stores it as pending_invitation_code, so a
     * code that can't be used yet survives until the next launch.
     */
    public final String extractInvitationCode(Uri data) {
        String scheme = data.getScheme();
        String code = null;
        if (scheme.equals("http") || scheme.equals("https")) {
            List<String> dataSegments = data.getPathSegments();
            // Only a two-segment path yields a code: "/i/ABC" gives "ABC", while "/i" or
            // "/i/ABC/x" gives null.
            if (dataSegments.size() == 2) {
                code = dataSegments.get(1);
                if (TextUtils.isEmpty(code)) {
                    return null;
                }
            }
        } else if (scheme.equals("eversnap")) {
            String invitationParam = data.getQueryParameter("invitationcode");
            code = invitationParam;
        }

        // A null code leaves any code already stored from an earlier link in place.
        if (code != null) {
            preferences.edit()
                       .putString("pending_invitation_code", code)
                       .apply();
        }
        return code;
    }

    /**
     * Works on the path of the eversnap link only; the path is parsed again as its own Uri before
     * each matcher runs, so query parameters of the original link never reach the matchers.
     */
    public final TaskStackBuilder buildEversnapLinkStack(Intent startedIntent) {
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(FilterHandleActivity.this);
        taskStackBuilder.addParentStack(FilterHandleActivity.this);
        taskStackBuilder.addNextIntent(createDrawerIntent(FilterHandleActivity.this));

        try {
            Uri data = startedIntent.getData();
            String uri = data.getPath();

            AnalyticsTracker.AnalyticsBundle bundle = AnalyticsTracker.AnalyticsBundle.ofCategoryLabel("links-handler", "using eversnap protocol");

            long albumId = DeepLinksUtil.getAlbumId(Uri.parse(uri));
            if (albumId > 0) {
                taskStackBuilder.addNextIntent(IntentGalleryFactory.createAlbumIntent(albumId, bundle));
                return taskStackBuilder;
            }

            long addPhotosAlbumId = DeepLinksUtil.getAddPhotoId(Uri.parse(uri));
            if (addPhotosAlbumId > 0){

                taskStackBuilder.addNextIntent(IntentGalleryFactory.createAlbumIntent(addPhotosAlbumId, null));
                taskStackBuilder.addNextIntent(ImportGalleryActivity.createIntentForAlbum(this, addPhotosAlbumId, "links-handler"));

                return taskStackBuilder;
            }

            long locationInviteId = DeepLinksUtil.getInviteMemberId(Uri.parse(uri));
            if (locationInviteId > 0) {

                taskStackBuilder.addNextIntent(IntentGalleryFactory.createAlbumIntent(locationInviteId, null));
                taskStackBuilder.addNextIntent(InviteActivity.createIntentForAlbumId(this, locationInviteId, "links-handler"));
                return taskStackBuilder;
            }


            long photoId = DeepLinksUtil.getPhotoId(Uri.parse(uri));
            if (photoId > 0) {
                ElementGallery media = new PictureGallery();
                media.setMediaId(photoId);

                ArrayList<ElementGallery> medias = new ArrayList<ElementGallery>(1);
                medias.add(media);

                taskStackBuilder.addNextIntent(IntentGalleryFactory.createGalleryIntent(2, 2, 0L, medias, 0, false, false, "links-handler"));
                return taskStackBuilder;
            }

            long videoId = DeepLinksUtil.getVideoId(Uri.parse(uri));
            if (videoId > 0) {
                ElementGallery media = new VideoGallery();
                media.setMediaId(videoId);

                ArrayList<ElementGallery> medias = new ArrayList<ElementGallery>(1);
                medias.add(media);

                taskStackBuilder.addNextIntent(IntentGalleryFactory.createGalleryIntent(2, 2, 0L, medias, 0, false, false, "links-handler"));
                return taskStackBuilder;
            }


            long profileId = DeepLinksUtil.getProfileId(Uri.parse(uri));
            if (profileId > 0) {
                taskStackBuilder.addNextIntent(ProfileActivity.createIntent(FilterHandleActivity.this, profileId));
                return taskStackBuilder;
            }

            // Only this scheme checks for an album-settings link; it uses the same analytics
            // bundle as the album branch.
            long albumSettingsId = DeepLinksUtil.getSettingsId(Uri.parse(uri));
            if (albumSettingsId > 0) {
                taskStackBuilder.addNextIntent(IntentGalleryFactory.createAlbumSettingsIntent(albumSettingsId, bundle));
                return taskStackBuilder;
            }

            if(DeepLinksUtil.isAccountSettingsLink(Uri.parse(uri))) {
                taskStackBuilder.addNextIntent(new Intent(this, AccountSettingsActivity.class));
                return taskStackBuilder;
            }

            if (DeepLinksUtil.isNewAlbumLink(Uri.parse(uri))) {
                taskStackBuilder.addNextIntent(CreateAlbumActivity.createImportGalleryIntent(this, "links-handler"));
                return taskStackBuilder;
            }

            // For the suggested-albums link, the drawer intent already on the stack is found by
            // class name and given extras that pick fragment 5 and record where it started. The
            // last matching intent in the list wins.
            if (DeepLinksUtil.isSuggestedAlbumsLink(Uri.parse(uri))) {
                Intent intentToModify = null;
                for (Intent intent : taskStackBuilder.getIntents()) {
                    if (intent.getComponent().getClassName().equals(EversnapDrawerActivity.class.getName())) {
                        intentToModify = intent;
                    }
                }
                if (intentToModify != null) {
                    intentToModify.putExtra("key_open_fragment", 5);
                    intentToModify.putExtra("started_from", "links-handler");
                }
                // The same intent object is added again, so the drawer appears a second time in
                // the stack with the extras set on both entries.
                taskStackBuilder.addNextIntent(intentToModify);
                return taskStackBuilder;
            }
        } catch (Exception pe) {
            // Failures are printed, and control goes on to the fallback below, as if no matcher
            // had fit.
            pe.printStackTrace();
        }

        // Fallback for links no matcher recognised; it adds a further drawer intent above the one
        // added at the start.
        taskStackBuilder.addNextIntent(createDrawerIntent(FilterHandleActivity.this));
        return taskStackBuilder;
    }

    /**
     * params[0] is the authentication token and params[1] the album id, as the preference writes
     * show. Both are stored before the user-key check, so the first-activity flow can find them
     * when there is no key.
     */
    public final TaskStackBuilder buildAuthenticatedAlbumStack(String[] params) {
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(FilterHandleActivity.this);
        taskStackBuilder.addParentStack(FilterHandleActivity.this);
        taskStackBuilder.addNextIntent(new Intent(FilterHandleActivity.this, EversnapDrawerActivity.class));

        // Long.parseLong throws on a non-numeric id; the caller's catch in buildHttpLinkStack
        // handles that by returning the drawer stack.
        preferences.edit()
                   .putLong("pending_album_id", Long.parseLong(params[1]))
                   .apply();
        preferences.edit()
                   .putString("pending_authentication_token", params[0])
                   .apply();

        // With a user key the album opens at once as a just-joined album; without one, only the
        // stored values carry the link forward.
        if (!ApplicationUtil.isNotEmpty(userKey)) {
            return buildFirstActivityStack();
        } else {
            AnalyticsTracker.AnalyticsBundle bundle = AnalyticsTracker.AnalyticsBundle.ofCategoryLabel("links-handler", "from invitation");
            taskStackBuilder.addNextIntent(IntentGalleryFactory.createJustJoinedAlbumIntent(Long.parseLong(params[1]), bundle));
            return taskStackBuilder;
        }
    }

    /**
     * Handles invitation links and any pending invitation data. A "tempt" link carrying an encoded
     * target is tried first, then the invitation code from the link or from preferences, then a
     * stored album id, and finally the drawer.
     */
    public final TaskStackBuilder buildPendingInvitationStack(){
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(FilterHandleActivity.this);
        taskStackBuilder.addParentStack(FilterHandleActivity.this);
        taskStackBuilder.addNextIntent(new Intent(FilterHandleActivity.this, EversnapDrawerActivity.class));

        String action = getIntent().getAction();
        String invitationCode = null;

        // Only ACTION_VIEW intents are read for a code; extractInvitationCode also saves the code
        // as pending.
        if (action != null && action.equals(Intent.ACTION_VIEW)) {
            Uri data = getIntent().getData();
            invitationCode = extractInvitationCode(data);
        }

        String uri = getIntent().getDataString();

        // Only links that start with one of these fixed "tempt" prefixes are checked for an
        // encoded target.
        if (!TextUtils.isEmpty(uri) &&
                (uri.startsWith("http://www.photoshare.example/tempt/") ||
                        uri.startsWith("https://www.photoshare.example/tempt/") || uri.startsWith("http://photoshare.example/tempt/") ||
                        uri.startsWith("https://photoshare.example/tempt/") ||
                        uri.startsWith("http://photoshare-studio.example/tempt/") ||
                        uri.startsWith("https://photoshare-studio.example/tempt/"))) {
            // let's see if there's an encoded media url
            try {
                // decode the media url
                Map<String,List<String>> params = Utils.parseQueryParams(uri);
                if (params.containsKey("target")) {
                    // The target value is URL-decoded once more after query parsing; for example
                    // "https%3A%2F%2Fhost.example%2Falbum%2F42" becomes a link whose parsed
                    // parameters hold album=42.
                    String decodedMediaUrl = URLDecoder.decode(params.get("target").get(0), "UTF-8");
                    String authToken = Uri.parse(uri).getQueryParameter("authToken");
                    String invitationCodeParam = Uri.parse(uri).getQueryParameter("invitec");
                    //let's try to get album ids
                    HashMap<String, String> targetParams = parseEversnapParameters(decodedMediaUrl);
                    if (targetParams.containsKey("album")) {
                        long albumId = Long.parseLong(targetParams.get("album"));
                        // Token and album id are stored whether or not a user key exists; with no
                        // key, the first-activity flow takes over and these values wait in
                        // preferences.
                        preferences.edit()
                                   .putString("pending_authentication_token", authToken)
                                   .apply();
                        preferences.edit()
                                   .putLong("pending_album_id", albumId)
                                   .apply();

                        if (!ApplicationUtil.isNotEmpty(userKey)) {
                            return buildFirstActivityStack();
                        } else {
                            AnalyticsTracker.AnalyticsBundle bundle = AnalyticsTracker.AnalyticsBundle.ofCategoryLabel("links-handler", "from invitation");
                            // A non-empty authToken opens the just-joined album right away.
                            // Without one, the invitec parameter is saved as the pending code, and
                            // the method goes on to the media check and then the general
                            // invitation path below.
                            if (authToken != null && authToken.length() > 0) {
                                taskStackBuilder.addNextIntent(IntentGalleryFactory.createJustJoinedAlbumIntent(albumId, bundle));
                                return taskStackBuilder;
                            } else {
                                preferences.edit()
                                           .putString("pending_invitation_code", invitationCodeParam)
                                           .apply();
                            }
                        }
                    }
                    // A picture key takes precedence over a video key when the target holds both.
                    if (targetParams.containsKey("picture") || targetParams.containsKey("video")) {
                        if (!ApplicationUtil.isNotEmpty(userKey)) {
                            return buildFirstActivityStack();
                        } else {
                            ArrayList<ElementGallery> medias = new ArrayList<ElementGallery>();
                            ElementGallery media;
                            long mediaId;

                            if (targetParams.containsKey("picture")) {
                                media = new PictureGallery();
                                mediaId = Long.parseLong(targetParams.get("picture"));
                            } else {
                                media = new VideoGallery();
                                mediaId = Long.parseLong(targetParams.get("video"));
                            }
                            media.setMediaId(mediaId);
                            medias.add(media);

                            AnalyticsTracker.trackEvent(FilterHandleActivity.this, "links-handler", "open-photo", "from http link");
                            // Unlike the plain link builders, this gallery call passes -1L and a
                            // null source.
                            taskStackBuilder.addNextIntent(IntentGalleryFactory.createGalleryIntent(2, 2, -1L, medias, 0, false, false, null));
                            return taskStackBuilder;
                        }
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // The general path runs with no user key as well, and then only the first activity starts,
        // so any stored code or album id stays pending.
        if (!ApplicationUtil.isNotEmpty(userKey)) {
            return buildFirstActivityStack();
        } else {
            // A code taken from the link wins; otherwise the stored one is used, with "" as the
            // default so the length check below never sees null from this read.
            if (TextUtils.isEmpty(invitationCode)) {
                invitationCode = preferences.getString("pending_invitation_code", "");
            }
            // The stored code is removed before the invitation screen opens, so
            // hasPendingInvitation won't send the next launch here for the same code.
            if (invitationCode.length() > 0) {
                preferences.edit()
                           .remove("pending_invitation_code")
                           .apply();
                AnalyticsTracker.AnalyticsBundle.ofCategoryLabel("links-handler", "from invitation");
                taskStackBuilder.addNextIntent(IntentGalleryFactory.createInvitationIntent(invitationCode, null));
                return taskStackBuilder;
            } else {
                // check if there was a pending album id
                long pendingAlbumId = preferences.getLong("pending_album_id", -1);
                // A stored album id opens that album once and is then cleared; ids of zero or
                // below mean none is stored.
                if (pendingAlbumId > 0) {
                    preferences.edit()
                               .remove("pending_album_id")
                               .apply();
                    AnalyticsTracker.AnalyticsBundle bundle = AnalyticsTracker.AnalyticsBundle.ofCategoryLabel("links-handler", "from invitation");
                    taskStackBuilder.addNextIntent(IntentGalleryFactory.createAlbumIntent(pendingAlbumId, bundle));
                    return taskStackBuilder;
                } else {
                    // With no pending data left, the user lands on the drawer, so this stack holds
                    // the drawer twice.
                    taskStackBuilder.addNextIntent(createDrawerIntent(FilterHandleActivity.this));
                    return taskStackBuilder;
                }
            }
        }
    }

    /**
     * Handles Play store and market links by reading the referrer value that holds campaign
     * parameters: utm_term carries an album id and utm_content carries either an invitation code
     * or a two-part token.
     */
    public final TaskStackBuilder buildReferrerStack(Intent startedIntent) {
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(FilterHandleActivity.this);
        taskStackBuilder.addParentStack(FilterHandleActivity.this);
        taskStackBuilder.addNextIntent(new Intent(FilterHandleActivity.this, EversnapDrawerActivity.class));

        try {
            String uri = startedIntent.getDataString();
            // With no referrer the first activity is started here and null is returned, which
            // onCreate skips.
            int referrerStart = uri.indexOf("referrer=");
            if (referrerStart == -1) {
                startActivity(createFirstActivityIntent());
                return null;
            }
            // The offset 9 is the length of "referrer=". For
            // "...&referrer=utm_term%3D42%26utm_content%3Dabc" the rest is decoded to
            // "utm_term=42&utm_content=abc" and given a leading "?", so it reads as a query
            // string.
            String substring = uri.substring(referrerStart + 9);
            uri = "?" + URLDecoder.decode(substring, "UTF-8");
            Map<String, List<String>> params = Utils.parseQueryParams(uri);
            long albumId = -1L;
            if (params.containsKey("utm_term")) {
                // A non-numeric utm_term throws here; the catch below then sends the user to the
                // drawer.
                albumId = Long.parseLong(params.get("utm_term").get(0));
            }
            if (params.containsKey("utm_content")) {
                String content = params.get("utm_content").get(0);
                // Splitting on "___" decides the case: "abc" gives one part and is an invitation
                // code, while "ab___cd" gives two parts, which are joined to the token "abcd".
                String[] stringArray = content.split("___");
                if (stringArray.length == 1 && !TextUtils.isEmpty(stringArray[0])) {
                    String invitationCode = content;
                    if (!ApplicationUtil.isNotEmpty(userKey)) {
                        // Without a user key the code is stored as pending and the first activity
                        // is stacked above the drawer.
                        preferences.edit()
                                   .putString("pending_invitation_code", invitationCode)
                                   .apply();
                        taskStackBuilder.addNextIntent(createFirstActivityIntent());
                        return taskStackBuilder;
                    } else {
                        taskStackBuilder.addNextIntent(IntentGalleryFactory.createInvitationIntent(invitationCode, AnalyticsTracker.AnalyticsBundle.ofCategoryLabel("links-handler", "from http market")));
                        return taskStackBuilder;
                    }
                } else if (stringArray.length == 2) {
                    // The joined token and the utm_term album id are stored, and the album opens
                    // without any user-key check; if utm_term was absent, the id stays -1.
                    String key = stringArray[0] + stringArray[1];
                    preferences.edit()
                               .putLong("pending_album_id", albumId)
                               .apply();
                    preferences.edit()
                               .putString("pending_authentication_token", key)
                               .apply();
                    taskStackBuilder.addNextIntent(IntentGalleryFactory.createAlbumIntent(albumId, AnalyticsTracker.AnalyticsBundle.ofCategoryLabel("links-handler", "from http market")));
                    return taskStackBuilder;
                }
            }

            // Reached when there is no utm_content or it has some other number of parts. A known
            // album id is stored for later when no user key exists, or opened as just joined when
            // one does.
            if (!ApplicationUtil.isNotEmpty(userKey)) {
                if (albumId != -1) {
                    preferences.edit()
                               .putLong("pending_album_id", albumId)
                               .apply();
                }
                return buildFirstActivityStack();
            } else {
                if (albumId != -1) {
                    taskStackBuilder.addNextIntent(IntentGalleryFactory.createJustJoinedAlbumIntent(albumId, AnalyticsTracker.AnalyticsBundle.ofCategoryLabel("links-handler", "from http market")));
                    return taskStackBuilder;
                }
            }
        } catch (Exception pe) {
            pe.printStackTrace();
        }

        // Fallback for every unmatched or failed case, added above the drawer intent that is
        // already on the stack.
        taskStackBuilder.addNextIntent(createDrawerIntent(FilterHandleActivity.this));
        return taskStackBuilder;
    }

    /**
     * Shared by all builders so each drawer entry targets the same activity.
     */
    public static Intent createDrawerIntent(Context context) {
        return new Intent(context, EversnapDrawerActivity.class);
    }

    public static HashMap<String, String> parseEversnapParameters(String data) {
        if (data.startsWith("http")) {
            String comFind = ".example/";
            int comIndex = data.indexOf(comFind);
            data = data.substring(comIndex + comFind.length());
        }
        // Leading and trailing slashes are trimmed so the split gives no empty first or last
        // segment that would shift the key/value pairing.
        if (data.startsWith("/")) {
            data = data.substring(1);
        }
        if (data.endsWith("/")) {
            data = data.substring(0, data.length() - 1);
        }
        HashMap<String, String> media = new HashMap<String, String>();
        String[] params = data.split("/");
        try {
            // Segments are read two at a time. With an odd count, such as "album/42/picture", the
            // last read throws, the catch ends the loop, and the pairs already added are kept.
            for (int i = 0; i < params.length; i = i + 2) {
                String key = params[i];
                String value = params[i + 1];
                // Anything from a "?" on is cut from the value, so "42?x=1" is stored as "42".
                if (value.contains("?")) {
                    value = value.substring(0, value.indexOf("?"));
                }
                media.put(key, value);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return media;
    }
}
