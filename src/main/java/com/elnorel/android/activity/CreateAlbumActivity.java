/*
 * Lets a user name and configure a new album, create it, and then open that album's gallery
 * screen. onCreate reads launch extras (preselected file paths, a suggested time range, a
 * prefilled title), may block users who are over the album limit, and starts a background lookup
 * of the first file's capture date. The done action checks the title and the optional album code,
 * then createAlbum runs CreateAlbumTask. On success, updateAlbumCode either opens the new album at
 * once or first sends the code to the server through UpdateAlbumCodeTask. The date picker, the
 * code builder and album creation all share selectedDate and privacyButtonId. Static helpers build
 * the intents that lead into the import gallery or into this screen.
 */
package com.elnorel.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.analytics.tracking.android.EasyTracker;
import com.elnorel.android.R;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.Album;
import com.elnorel.android.frags.importgallery.ImportCameraElement;
import com.elnorel.android.gallery.IntentGalleryFactory;
import com.elnorel.android.mixpanel.EnumMixPanel;
import com.elnorel.android.mixpanel.EverSnapMixPanel;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.suggestalbum.SuggestedAlbumUtil;
import com.elnorel.android.task.AsyncTask;
import com.elnorel.android.task.CreateAlbumTask;
import com.elnorel.android.ui.dialog.ProgressDialogStoppable;
import com.elnorel.android.util.AnalyticsTracker;
import com.elnorel.android.util.AnimationUtil;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.CustomToastUtil;
import com.elnorel.android.util.FontsUtil;
import com.elnorel.android.util.TextValidator;
import com.elnorel.android.util.ElnorelAPI;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class CreateAlbumActivity extends EversnapBaseActivity {
    private EditText titleInput;

    private EditText codeInput;
    @BindView(R.id.ll_album_create_photos) LinearLayout llCreateAlbum;
    @BindView(R.id.dl_album_create_photos) DrawerLayout drawerLayout;
    private View optionsPanel;
    private View advancedPanel;
    private View toggleView;
    private View discardView;
    @BindView(R.id.rl_album_public) Button btnPublic;
    @BindView(R.id.rl_album_friend_only) Button btnFriendsOnly;
    @BindView(R.id.rl_album_private) Button btnPrivate;
    @BindView(R.id.tv_album_privacy_text) TextView albumPrivacyText;
    private ScrollView scrollView;
    /**
     * Holds the view id of the last pressed privacy button. initViews sets it to the public
     * button, and the done action maps it to an Album.PrivacyAlbum value.
     */
    private int privacyButtonId;

    private TextView dateText;
    private TextView headerText;
    private View arrowIcon;
    /**
     * Capture date of the album, or null for no date. It may be filled from media metadata, set by
     * the date picker, cleared by the clear button, or defaulted to now by buildAlbumCode. It
     * survives recreation through onSaveInstanceState.
     */
    private Calendar selectedDate;
    private AlertDialog.Builder discardDialog;

    private Album album;
    /**
     * File paths passed on to the new album's gallery screen. When the launch intent carries
     * list_selecteditems, these paths come from those elements instead of from preselected_items.
     */
    private ArrayList<String> preselectedItems;
    private ArrayList<ImportCameraElement> selectedItems;
    /**
     * Start and end values of the suggested album this one comes from. Index 0 and index 1 are
     * passed to SuggestedAlbumUtil.hideAlbum after a successful create.
     */
    private long[] suggestedTimeRange;
    private String prefixedTitle;
    private boolean suggestedAlbumModified;
    private String screenFrom;
    /*
     * used for suggested albums
     */
    private String whichSuggested;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_create_photos);

        Intent extras = getIntent();

        // Binding has to happen first, because addOfflineView and setupNavigation use the bound
        // llCreateAlbum and drawerLayout.
        ButterKnife.bind(this);
        addOfflineView(llCreateAlbum);
        setupNavigation(llCreateAlbum, drawerLayout);
        bottomBarManager.showTabs();
        // Runs before any extras are read, so an over-limit user sees the blocking dialog straight
        // away.
        checkAlbumLimit();

        if(!TextUtils.isEmpty(screenFrom)) {
            extras.putExtra("screen_from", screenFrom);
        }

        preselectedItems = extras.getStringArrayListExtra("preselected_items");
        screenFrom = extras.getStringExtra("screen_from");
        suggestedTimeRange = extras.getLongArrayExtra("prefixed_startstop_suggalbum");
        prefixedTitle = extras.getStringExtra("prefixed_title");
        whichSuggested = extras.getStringExtra("which_suggested");
        suggestedAlbumModified = extras.getBooleanExtra("suggested_album_modified", false);

        if(extras.hasExtra("list_selecteditems")) {
            selectedItems = extras.getParcelableArrayListExtra("list_selecteditems");
            // A parcelable selection takes priority over any preselected_items list. Only each
            // element's path is kept.
            preselectedItems = getElementNames(selectedItems);
        }

        // The date lookup runs only on a fresh start. After recreation from saved state the saved
        // date is restored instead.
        if(savedInstanceState == null) {
            if(preselectedItems != null && preselectedItems.size() > 0) {
                String fileName = preselectedItems.get(0);
                loadDateFromMedia(fileName);
            }
        } else {
            selectedDate = (Calendar) savedInstanceState.getSerializable("selected_date");
        }

        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setTitle(R.string.create_new_album);
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        // initViews assigns dateText, so setDateText can only run after it. This restores the
        // label for a saved date. A date found by the asynchronous media lookup updates the label
        // later, in onPostExecute.
        initViews();
        if(selectedDate != null) {
            setDateText();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Calendar is Serializable. A null date is stored as null and read back as null in
        // onCreate.
        outState.putSerializable("selected_date", selectedDate);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.create_album, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                return true;

            // Checks run in order and stop at the first failure. Each failure shows a toast and
            // returns true, so the screen stays open. The title must contain a non-whitespace
            // character. The code is optional, but if given it must have no spaces, be plain text
            // and fit TextValidator.MAX_CODE_LENGTH.
            case R.id.action_done:
                String title = titleInput.getText().toString();
                String code = codeInput.getText().toString();

                if(title.trim().length()==0) {
                    CustomToastUtil.showToastResource(this, R.string.title_null_empty, Toast.LENGTH_SHORT);
                    return true;
                }

                // Remains null if privacyButtonId matches none of the three buttons.
                Album.PrivacyAlbum privacyAlbum = null;
                switch(privacyButtonId) {
                    case R.id.rl_album_public:
                        privacyAlbum = Album.PrivacyAlbum.Public;
                        break;
                    case R.id.rl_album_friend_only:
                        privacyAlbum = Album.PrivacyAlbum.FriendsOnly;
                        break;
                    case R.id.rl_album_private:
                        privacyAlbum = Album.PrivacyAlbum.Secret;
                        break;
                }

                if(!TextUtils.isEmpty(code)) {
                    if(!TextValidator.hasNoSpaces(code)) {
                        CustomToastUtil.showToastResource(this, R.string.album_code_no_space, Toast.LENGTH_SHORT);
                        return true;
                    }

                    if(!TextValidator.isPlainText(code)) {
                        CustomToastUtil.showToastResource(this, R.string.album_code_plain_text, Toast.LENGTH_SHORT);
                        return true;
                    }

                    if(!TextValidator.isLengthWithinLimit(code)) {
                        String textMessageFormat = getString(R.string.album_code_max_length, TextValidator.MAX_CODE_LENGTH);
                        CustomToastUtil.showToastMessage(this, textMessageFormat, Toast.LENGTH_SHORT);
                        return true;
                    }
                }

                // Passes the field values for the date and the suggested-album flag, which may
                // have been changed by the media lookup or by buildAlbumCode.
                createAlbum(title, privacyAlbum, selectedDate, suggestedAlbumModified, code);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with activityStop in onStop so that EasyTracker sees matching start and stop
        // calls for each visible period.
        EasyTracker.getInstance(this).activityStart(this);
        AnalyticsTracker.trackScreen(this, "create-album");
    }

    @Override
    public void onStop() {
        super.onStop();

        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public boolean handleBackPress() {
        // The label records only whether a title was typed and whether any pictures were imported,
        // for example "title: true importedpics: false".
        String labelBuilder = "title: " + (titleInput.getText().toString().length() > 0) +
                " importedpics: " + (preselectedItems != null && preselectedItems.size() > 0);

        AnalyticsTracker.trackEvent(this, screenFrom, "album-not-created", labelBuilder);

        // Reopens the import gallery with this screen's own launch intent, so the previous
        // selection extras go back with it.
        startActivity(buildImportGalleryIntent());
        return false;
    }

    /**
     * Users who are not app customers, photographers or photography customers may own at most
     * three albums. The albums from DBCommand are counted only when their owner's member id equals
     * tempUserId. At a count of three or more, a non-cancelable dialog appears whose OK button
     * finishes the activity.
     */
    private void checkAlbumLimit() {
        if(!isAppCustomer && !isPhotographer && !isPhotographyCustomer) {
            int myAlbumCount = 0;
            for (Album item : DBCommand.getAlbumsByType(this, tempUserId)) {
                if (item.getOwner().getMemberId() == tempUserId) {
                    myAlbumCount++;
                }
            }

            if (myAlbumCount >= 3) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.album_limit));
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Reuses the intent that started this activity and only changes its target class, so every
     * extra it carried, including screen_from, is kept.
     */
    private Intent buildImportGalleryIntent() {
        Intent intent = getIntent();
        intent.setClass(this, ImportGalleryActivity.class);
        return intent;
    }

    private void initViews() {
        Typeface font = FontsUtil.getTypeface(Typeface.BOLD, this);

        titleInput = (EditText) findViewById(R.id.text_album_title);
        // Focus starts on the title, because the code field fills itself from the title when it
        // gains focus.
        titleInput.requestFocus();

        codeInput = (EditText) findViewById(R.id.edit_album_code);
        optionsPanel = findViewById(R.id.panel_options);
        advancedPanel = findViewById(R.id.panel_advanced);
        toggleView = findViewById(R.id.label_toggle_advance);
        discardView = findViewById(R.id.action_discard);
        scrollView = (ScrollView) findViewById(R.id.sv_album_create_photos);

        // Titles from suggested albums or the import screen are placed in the field, and the user
        // can still edit them.
        if(!TextUtils.isEmpty(prefixedTitle)){
            titleInput.setText(prefixedTitle);
        }

        dateText = (TextView) findViewById(R.id.label_date);
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker needs a starting date. With none chosen it opens at the current date,
                // and that Calendar object also receives the picked values in dateSetListener.
                if(selectedDate == null) {
                    selectedDate = Calendar.getInstance();
                }

                int year = selectedDate.get(Calendar.YEAR);
                int month = selectedDate.get(Calendar.MONTH);
                int dayOfMonth = selectedDate.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(CreateAlbumActivity.this, dateSetListener, year, month, dayOfMonth);
                datePickerDialog.show();
            }
        });

        View button = findViewById(R.id.btn_favorites_clear);
        button.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 // Clearing sets the date to null, so no date is sent to createAlbum and the label
                 // shows the none string.
                 selectedDate = null;
                 setDateText();
             }
        });

        headerText = (TextView) findViewById(R.id.label_album_detail);

        TextView label = (TextView) findViewById(R.id.locationlabel);
        label.setTypeface(font);
        label = (TextView) findViewById(R.id.encryptlabel);
        label.setTypeface(font);
        headerText.setTypeface(font);
        dateText.setTypeface(font);
        titleInput.setTypeface(font);
        codeInput.setTypeface(font);
        arrowIcon = findViewById(R.id.img_arrow);


        // The dialog is built once here and shown each time the discard view is tapped. Its OK
        // button only dismisses it.
        discardDialog = new AlertDialog.Builder(this);
        discardDialog.setMessage(R.string.discard_changes_msg);
        discardDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        discardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                discardDialog.show();
            }
        });

        setupToggle();

        codeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Each time the code field gains focus, it is replaced with a code built from the
                // current title, so text typed there earlier is overwritten.
                if (view != null && hasFocus) {
                    codeInput.setText(buildAlbumCode(titleInput.getText().toString()));
                }
            }
        });

        // Passing the public button selects Public as the default and sets privacyButtonId before
        // the user can press done.
        onAlbumPrivacyClicked(btnPublic);
    }

    /**
     * Uses optionsPanel's visibility to decide whether to expand or collapse. Expanding fades in
     * both panels and turns the arrow to 90 degrees over 400 ms. It makes the toggle unclickable
     * until the fade ends and then scrolls to the bottom so the revealed options come into view.
     * Collapsing fades both panels out, turns the arrow back to 0 and scrolls to the top.
     */
    private void setupToggle() {
        toggleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(optionsPanel.getVisibility() != View.VISIBLE) {
                    AnimationUtil.fadeIn(advancedPanel, 400);
                    // setFillAfter keeps the arrow at its end angle after the animation finishes,
                    // rather than letting it snap back.
                    AnimationUtil.rotate(arrowIcon, 0f, 90f, 400).setFillAfter(true);
                    AnimationUtil.fadeIn(optionsPanel, 400).setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            optionsPanel.setVisibility(View.VISIBLE);
                            toggleView.setClickable(false);
                            AnimationUtil.rotate(arrowIcon, 0f, 90f, 400).setFillAfter(true);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            toggleView.setClickable(true);
                            scrollView.smoothScrollTo(0, scrollView.getMaxScrollAmount());
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                } else {
                    AnimationUtil.fadeOut(advancedPanel, 400);
                    AnimationUtil.fadeOut(optionsPanel, 400);
                    AnimationUtil.rotate(arrowIcon, 90f, 0f, 400).setFillAfter(true);
                    scrollView.smoothScrollTo(0, 0);
                }
            }
        });
    }

    /**
     * Writes into the existing selectedDate. The date label's click handler makes sure it is not
     * null before the picker opens.
     */
    final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            selectedDate.set(Calendar.YEAR, year);
            selectedDate.set(Calendar.MONTH, monthOfYear);
            selectedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            setDateText();
        }
    };

    private void setDateText() {
        if(selectedDate == null) {
            dateText.setText(R.string.none);
        } else {
            int year = selectedDate.get(Calendar.YEAR);
            int month = selectedDate.get(Calendar.MONTH);
            // Calendar.MONTH counts from zero, so a MONTH of 0 with day 5 is shown as year-1-5. No
            // zero padding is added.
            month++;
            int day = selectedDate.get(Calendar.DAY_OF_MONTH);
            dateText.setText(year + "-" + month + "-" + day);
        }
    }

    /**
     * Builds a code from the first and last words of the title, each capitalised, with the last
     * word dropped if it matches the first. For example, "summer trip 2019" gives Summer + 2019 =
     * "Summer2019". A first word shorter than two characters, including an empty title, gives "".
     */
    private String buildAlbumCode(String title) {
        String[] names = title.trim().split(" ");
        if(names[0].length() < 2) {
            return "";
        }

        String name1stPart = names[0].substring(0, 1).toUpperCase() + names[0].substring(1).toLowerCase();
        // For a one-word title the last word is the first word, so for "beach" both parts are
        // "Beach" and the equality check below clears the second.
        String name2ndPart = names[0].length() > 1 ? names[names.length-1].substring(0, 1).toUpperCase() + names[names.length-1].substring(1).toLowerCase() : "";
        if(name1stPart.equals(name2ndPart)) {
            name2ndPart = "";
        }

        String code = name1stPart + name2ndPart;

        // The year is added only when the last word has no digit. "beach" becomes "Beach" followed
        // by the year of selectedDate. Building a code this way also sets selectedDate to now if
        // no date was chosen, and that date is then used when the album is created.
        if(!name2ndPart.matches(".*\\d.*")) {
            if(selectedDate == null) {
                selectedDate = Calendar.getInstance();
            }
            code += selectedDate.get(Calendar.YEAR);
        }

        // remove non-word characters
        code = code.replaceAll("\\W", "");
        // An over-long code keeps its first 14 and last 4 characters, so any year at the end is
        // kept. The result is 18 characters long.
        if(code.length() > TextValidator.MAX_CODE_LENGTH) {
            code = code.substring(0, 14) + code.substring(code.length()-4);
        }

        return code;
    }

    /**
     * Finds the capture date of one file by matching its path against the DATA column, first in
     * the image store and then in the video store. A DATE_TAKEN of 0, an empty result or a failed
     * query all count as not found. The value is milliseconds since the epoch and is turned into a
     * Calendar.
     */
    private void loadDateFromMedia(final String path){
        new AsyncTask<Void, Void, Calendar>() {
            @Override
            protected Calendar doInBackground(Void... voids) {
                long dateTaken = 0;

                String[] projection = { MediaStore.Images.Media.DATE_TAKEN };
                String selection = MediaStore.Images.Media.DATA + "=?";
                String[] selectionArgs = { path };
                ContentResolver resolver = getContentResolver();
                Cursor cursor = null;
                try {
                    cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
                } catch (Exception ex) {
                    // falls back to the video query below
                }

                if(cursor != null) {
                    if(cursor.moveToFirst()) {
                        dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                    }
                    cursor.close();
                }

                // The video store is queried only when the image query found no usable date.
                if (dateTaken == 0) {
                    projection = new String[]{MediaStore.Video.Media.DATE_TAKEN};
                    selection = MediaStore.Video.Media.DATA + "=?";
                    cursor = null;
                    try {
                        cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
                    } catch (Exception ex) {
                        // no date is found
                    }
                    if(cursor != null) {
                        if (cursor.moveToFirst()) {
                            dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN));
                        }
                        cursor.close();
                    }
                }

                if(dateTaken == 0) {
                    return null;
                }

                Calendar date = Calendar.getInstance();
                date.setTimeInMillis(dateTaken);
                return date;
            }

            @Override
            protected void onPostExecute(Calendar date) {
                super.onPostExecute(date);
                // A missing date leaves selectedDate as it is, so a date already set on this
                // screen is not cleared.
                if(date != null) {
                    selectedDate = date;
                    setDateText();
                }
            }
        }.execute();
    }

    /**
     * Intents built by these static helpers open the import gallery, except createEditIntent,
     * which opens this activity with file paths that are already chosen.
     */
    public static Intent createImportGalleryIntent(Context context, String screenFrom) {
        Intent intent = new Intent(context, ImportGalleryActivity.class);
        intent.putExtra("screen_from", screenFrom);
        return intent;
    }

    public static Intent createImportIntent(Context context, String prefixedTitle, long[] timeRangeSuggested, String screenFrom) {
        Intent intent = new Intent(context, ImportGalleryActivity.class);
        intent.putExtra("prefixed_title", prefixedTitle);
        intent.putExtra("preselected_timerange_items", timeRangeSuggested);
        intent.putExtra("screen_from", screenFrom);
        return intent;
    }

    public static Intent createSuggestedIntent(Context context, String prefixedTitle, long[] idsSuggested, long[] timeRangeSuggested, String whichSuggested) {
        Intent intent = new Intent(context, ImportGalleryActivity.class);
        intent.putExtra("prefixed_title", prefixedTitle);
        intent.putExtra("preselected_id_items", idsSuggested);
        intent.putExtra("prefixed_startstop_suggalbum", timeRangeSuggested);
        // screen_from is fixed here, and createAlbum maps this value to the Suggested_Albums
        // tracking method.
        intent.putExtra("screen_from", "suggested-albums");
        intent.putExtra("which_suggested", whichSuggested);

        return intent;
    }

    public static Intent createEditIntent(Context context, ArrayList<String> fileNames, String screenFrom) {
        Intent intent = new Intent(context, CreateAlbumActivity.class);
        intent.putExtra("preselected_items", fileNames);
        intent.putExtra("screen_from", screenFrom);
        return intent;
    }

    /**
     * Returns null for a null list. Otherwise it returns one path per element, in the same order.
     */
    private ArrayList<String> getElementNames(ArrayList<ImportCameraElement> selectedItems) {
        if(selectedItems == null) {
            return null;
        }

        ArrayList<String> fileNames = new ArrayList<>(selectedItems.size());
        for(ImportCameraElement item : selectedItems) {
            fileNames.add(item.getPath());
        }
        return fileNames;
    }

    private void createAlbum(String title, Album.PrivacyAlbum privacyAlbum, Calendar selectedDate, final boolean suggestedAlbumModified, final String code) {
        final ProgressDialogStoppable progressDialog = ProgressDialogStoppable.showProgressRes(CreateAlbumActivity.this, null, R.string.creating_album, true);
        // The callback treats a null album or an album id of 0 as failure. In that case it shows a
        // generic error toast and dismisses the progress dialog, and the screen stays open for
        // another try.
        CreateAlbumTask createAlbumTask = new CreateAlbumTask(CreateAlbumActivity.this, title, privacyAlbum, selectedDate, new AsyncUtil.AsyncTaskCallback<Album>() {
            @Override
            public void onResult(Album result) {
                if (result != null && result.getAlbumId() != 0) {
                    album = result;

                    // hide the suggested album this one was created from
                    if(suggestedTimeRange != null) {
                        SuggestedAlbumUtil.hideAlbum(CreateAlbumActivity.this, suggestedTimeRange[0], suggestedTimeRange[1], screenFrom, true);
                    }

                    progressDialog.dismiss();

                    CustomToastUtil.showToastResource(CreateAlbumActivity.this, R.string.create_album_succeed, Toast.LENGTH_SHORT);

                    // Hands off to the next screen, either at once or after the code request
                    // finishes. The analytics calls below still run in this callback afterwards.
                    updateAlbumCode(result.getAlbumId(), code);

                    String labelBuilder = null;
                    if(whichSuggested != null) {
                        labelBuilder = "from: " + whichSuggested;
                    }
                    AnalyticsTracker.trackEvent(CreateAlbumActivity.this, screenFrom, "album-created", labelBuilder);

                    EnumMixPanel.CreatedAlbumMethod createdAlbumMethod;
                    // Maps the screen_from value to a MixPanel creation method. Any value not
                    // listed is reported as Unknown.
                    switch (screenFrom) {
                        case "profile-albums":
                            createdAlbumMethod = EnumMixPanel.CreatedAlbumMethod.AlbumList;
                            break;
                        case "profile-photo":
                            createdAlbumMethod = EnumMixPanel.CreatedAlbumMethod.PhotoList;
                            break;
                        case "Drawer menu":
                            createdAlbumMethod = EnumMixPanel.CreatedAlbumMethod.Menu;
                            break;
                        case "suggested-albums":
                            createdAlbumMethod = EnumMixPanel.CreatedAlbumMethod.Suggested_Albums;
                            break;
                        case "suggested-albums-create-album":
                            createdAlbumMethod = EnumMixPanel.CreatedAlbumMethod.Suggested_Albums_Create;
                            break;
                        default:
                            createdAlbumMethod = EnumMixPanel.CreatedAlbumMethod.Unknown;
                            break;
                    }

                    EverSnapMixPanel.trackCreatedAlbum(getApplicationContext(), createdAlbumMethod, suggestedAlbumModified, album.getPrivacy());
                } else {
                    CustomToastUtil.showToastResource(CreateAlbumActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT);
                    progressDialog.dismiss();
                }
            }
        });
        createAlbumTask.execute();
    }

    /**
     * An empty code skips the server request and opens the new album's gallery at once with the
     * preselected paths. A non-empty code first sends it through UpdateAlbumCodeTask, which opens
     * the gallery when it finishes.
     */
    private void updateAlbumCode(final Long albumId, final String code) {
        AsyncTask<Void, Void, Boolean> albumCodeChangeTask = new UpdateAlbumCodeTask(this, albumId, code);

        if(!TextUtils.isEmpty(code)) {
            try {
                // If execute throws, the user gets a toast and no navigation happens from here.
                albumCodeChangeTask.execute();
            } catch (Exception e) {
                e.printStackTrace();
                String oopsCodeMsg = getString(R.string.oops_change_code);
                CustomToastUtil.showToastMessage(CreateAlbumActivity.this, oopsCodeMsg, Toast.LENGTH_SHORT);
            }
        } else {
            startActivity(IntentGalleryFactory.createNewAlbumIntent(albumId, preselectedItems, null));
            finish();
        }
    }

    /**
     * Sends the album code to the server for the newly created album, then opens that album's
     * gallery and finishes this activity, whether or not the request worked.
     */
    private class UpdateAlbumCodeTask extends AsyncTask<Void, Void, Boolean> {
        private final String code;
        private final long albumId;
        private final Activity activity;

        UpdateAlbumCodeTask(Activity activity, long albumId, String code) {
            this.code = code;
            this.albumId = albumId;
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                RestRequest request = new RestRequest(activity);

                JSONObject json = new JSONObject();
                json.put("code", code);
                // Sends a JSON body of the form {"code": code} to the album's URL, which ends in
                // the album id and a slash, passing 202 to the request. Any exception during the
                // request makes the task report false.
                request.put(ElnorelAPI.ALBUM_URL + albumId + "/", json, 202);

                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            Intent intent = IntentGalleryFactory.createNewAlbumIntent(albumId, preselectedItems, null);
            // On success the code is saved to the local album row keyed by album_id. On any
            // failure, the code goes back in the albumcode_already_used extra, so the gallery
            // screen gets the code that was not applied.
            if (success) {
                ContentValues albumData = new ContentValues();
                albumData.put("album_id", albumId);
                albumData.put("album_code", code);
                DBCommand.updateAlbumByAlbumId(getApplicationContext(), albumData);
            } else {
                intent.putExtra("albumcode_already_used", code);
            }
            startActivity(intent);
            finish();
        }
    }

    /**
     * Resets all three buttons to the white drawable, then highlights only the pressed one and
     * shows its description. It also stores the pressed view's id, which the done action reads to
     * pick the privacy level.
     */
    public void onAlbumPrivacyClicked(View view) {
        btnPublic.setBackgroundResource(R.drawable.button_button_drawable_white);
        btnFriendsOnly.setBackgroundResource(R.drawable.button_button_drawable_white);
        btnPrivate.setBackgroundResource(R.drawable.button_button_drawable_white);
        privacyButtonId = view.getId();

        switch (view.getId()) {
            case R.id.rl_album_public:
                btnPublic.setBackgroundResource(R.color.audiant_cta);
                albumPrivacyText.setText(R.string.albumprivacy_public);
                break;
            case R.id.rl_album_friend_only:
                btnFriendsOnly.setBackgroundResource(R.color.audiant_cta);
                albumPrivacyText.setText(R.string.albumprivacy_friends);
                break;
            case R.id.rl_album_private:
                btnPrivate.setBackgroundResource(R.color.audiant_cta);
                albumPrivacyText.setText(R.string.albumprivacy_private);
                break;
        }
    }
}
