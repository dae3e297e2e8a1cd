/*
 * Shows a user's profile: a header with name, picture, blurred settings background, album and
 * friend counts and friend buttons, above a pull-to-refresh grid of that user's albums. The
 * profile id comes from the fragment arguments; when it matches the signed-in user the header is
 * filled from shared preferences, otherwise a user-info task fetches the user. Albums are first
 * read from the local database in a background task and then, when a server reload is asked for
 * and the network is up, replaced by a server list task; both paths update counts, the adapter and
 * search box visibility. Friends come from the local database on the own profile or from a
 * paginated friends task, and each friends result ends in a header update. Views are bound in
 * onViewCreated and used from onActivityCreated, which the fragment lifecycle runs afterwards.
 */
package com.elnorel.android.frags.drawertabs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.PullToRefreshGridView;
import com.elnorel.android.R;
import com.elnorel.android.activity.AccountSettingsActivity;
import com.elnorel.android.activity.CreateAlbumActivity;
import com.elnorel.android.activity.EversnapBaseActivity;
import com.elnorel.android.activity.ProfileActivity;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.Album;
import com.elnorel.android.db.models.User;
import com.elnorel.android.frags.dialogfragments.DialogFragmentFriendList;
import com.elnorel.android.gallery.IntentGalleryFactory;
import com.elnorel.android.gallery.adapters.LinearLayoutPictureAdapter;
import com.elnorel.android.gallery.adapters.ListAlbumAdapter;
import com.elnorel.android.mixpanel.EnumMixPanel;
import com.elnorel.android.mixpanel.EverSnapMixPanel;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.task.AddFriendTask;
import com.elnorel.android.task.AsyncTask;
import com.elnorel.android.task.GetAlbumListTask;
import com.elnorel.android.task.GetAllFriendsTask;
import com.elnorel.android.task.PaginatedRequest;
import com.elnorel.android.task.RemoveFriendTask;
import com.elnorel.android.task.RetrieveUserInfoTask;
import com.elnorel.android.util.AnalyticsTracker;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.ConnectionUtil;
import com.elnorel.android.util.CustomToastUtil;
import com.elnorel.android.util.UiUtils;
import com.elnorel.android.util.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import icepick.State;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;

/**
 * The host activity must extend AppCompatActivity, and EversnapBaseActivity for the
 * callback-manager casts; inside ProfileActivity a back button and up navigation are shown.
 */
public class ProfileFragment extends HomeTabFragment {
    public static final String TAG=ProfileFragment.class.getCanonicalName();
    /**
     * Header name and thumb; filterAlbums also writes each album owner's lowercased names into
     * firstName and lastName, and the title into title, while matching.
     */
    public String firstName,lastName,title,thumb;
    /**
     * Kept across recreation through the Icepick state; set by loadUser and read for the friend
     * buttons and the remove-friend dialog title.
     */
    @State public User user;
    public ProgressBar progressBar;
    public EditText searchBox;
    /**
     * Friends of the shown profile: the local database list on the own profile, otherwise the
     * payload of the last fetchFriends result; fills the picture strip and the friend dialog and
     * feeds the mutual count.
     */
    public ArrayList<User> friends;
    public DialogFragmentFriendList friendListDialog;
    public PullToRefreshGridView pullToRefreshGrid;
    public GridViewWithHeaderAndFooter gridView;
    public View settingsView, headerView;
    public LinearLayout friendPicturesLayout;
    /**
     * friendsNum is the total friend count from prefs or the friends task; userId is the argument
     * id, -1 when none was given.
     */
    public int friendsNum =0,userId=-1;
    public int homeTabValue;
    public TextView nameText,ownAlbumCountText,invitedAlbumCountText,friendsCountText,searchCountText;
    public ArrayList<Album> albums;
    public CircleImageView profilePicture;
    public ImageView backButton;
    // Set while the search box scrolls the grid, so the keyboard stays open.
    public boolean ownProfile =false,scrolling;
    public View addFriendButton,removeFriendButton;
    public LinearLayoutPictureAdapter friendPicturesAdapter;
    public SharedPreferences prefs;
    public ListAlbumAdapter albumAdapter;
    /**
     * One instance serves both the friend picture strip and the friend count text.
     */
    public OnFriendsClickListener friendsClickListener = new OnFriendsClickListener();
    /**
     * Kept so a new request can cancel the previous one; the album task is also cancelled in
     * onStop.
     */
    public GetAlbumListTask albumListTask;
    public RetrieveUserInfoTask userInfoTask;

    /**
     * The id is stored under KEY_USER_ID, which readUserIdArgument reads back with -1 as the
     * default.
     */
    public static ProfileFragment newInstance(int user_id){
        ProfileFragment frag = new ProfileFragment();
        Bundle args = new Bundle();
        args.putInt("KEY_USER_ID", user_id);
        frag.setArguments(args);
        return frag;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Prefs must be loaded before the own-profile check and the header load below.
        prefs = ElnorelPref.getPreferences(getActivity());
        friends = new ArrayList<>();
        userId = readUserIdArgument();
        // The signed-in user: left out of their own friend list, and given no add or remove button in
        // a friend list.
        homeTabValue = prefs.getInt("userid_temp", 0);
        // Decides where the header comes from: prefs for the own profile, a server fetch for
        // anyone else.
        ownProfile = Utils.isCurrentUserId(prefs, userId);


        gridView.addHeaderView(headerView);
        bindHeader(headerView);

        // Another user's profile is fetched fresh; the own profile needs no request because its
        // name, thumb and count sit in prefs.
        if(!ownProfile){
            loadUser(readUserIdArgument());
        }else {
            loadProfileFromPrefs();
        }

        // The own-profile flag matches the check in the item click listener, where position 0
        // opens album creation.
        albumAdapter = new ListAlbumAdapter(getActivity(), gridView, Utils.isCurrentUserId(prefs, userId));

        pullToRefreshGrid.setAdapter(albumAdapter);

        // Both branches reload from the server; after recreation the user field keeps its restored
        // value, otherwise it is cleared until loadUser sets it.
        if(savedInstanceState == null) {
            user = null;
            loadAlbums(true, false);
        } else {
            // IcePick is instantiating user for us.
            loadAlbums(true, false);
        }
        // Hidden until a non-empty search term produces a result count.
        searchCountText.setVisibility(View.GONE);

        updateSearchVisibility();
        // A second watcher is added in onViewCreated for scrolling, so each change both filters
        // albums and may scroll the grid.
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterAlbums(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        // May ask the server for friends, unlike the call in onStart.
        loadFriendsList(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results on to the activity's callback manager when one exists, and to the friend
        // dialog while it is shown.
        if((getActivity()!=null&&((EversnapBaseActivity)getActivity()).getCallbackManager()!=null)) ((EversnapBaseActivity)getActivity()).getCallbackManager().onActivityResult(requestCode, resultCode, data);
        if(friendListDialog != null && friendListDialog.isVisible()){
            friendListDialog.onActivityResult(requestCode,resultCode,data);
        }
        // Request code 2 is the one the settings click starts; with result code 3 the header is
        // reloaded from prefs.
        if (requestCode == 2 && resultCode == 3) {
            loadProfileFromPrefs();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws if the host is not an AppCompatActivity.
        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if(getActivity() instanceof ProfileActivity && supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_homtab_profile,container,false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Friends are reloaded from local data only; albums are reloaded only when the adapter
        // already holds some, so an empty grid waits for the load started in onActivityCreated.
        loadFriendsList(false);
        if (albumAdapter.getAlbums().size() > 0) {
            loadAlbums(false,false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Frees Glide's memory cache and cancels the pending server album task while the fragment
        // is stopped.
        Glide.get(getActivity()).clearMemory();
        AsyncUtil.cancelTask(albumListTask);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pullToRefreshGrid = (PullToRefreshGridView) view.findViewById(R.id.pullToRefresh);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBarLoading);

        // Inflated with the grid as parent only for layout params; onActivityCreated adds it to
        // the inner grid as a header.
        headerView = getLayoutInflater().inflate(R.layout.list_header_profile, pullToRefreshGrid, false /* attachToRoot */);
        settingsView = headerView.findViewById(R.id.appBarJustForProfile);
        searchBox = (EditText) headerView.findViewById(R.id.searchBox);
        searchCountText = (TextView) headerView.findViewById(R.id.profile_search_count);
        addFriendButton = headerView.findViewById(R.id.castle_addFriend);
        removeFriendButton = headerView.findViewById(R.id.castle_friendButton);

        // The inner grid that takes the header and the album adapter.
        gridView = (GridViewWithHeaderAndFooter) pullToRefreshGrid.getRefreshableView();

        // Starts cleared so the first user scroll hides the keyboard.
        scrolling = false;

        friendPicturesLayout = (LinearLayout) headerView.findViewById(R.id.castle_friendPictures);

        friendPicturesAdapter = new LinearLayoutPictureAdapter(getActivity(),friendPicturesLayout,false);
        friendPicturesAdapter.setItemSize(getResources().getDimensionPixelSize(R.dimen.text_size_between_button_size));

        friendPicturesLayout.setOnClickListener(friendsClickListener);

        backButton = (ImageView) headerView.findViewById(R.id.iv_profile_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBaseActivity().onBackPressed();
            }
        });

        backButton.setVisibility(getActivity() instanceof ProfileActivity? View.VISIBLE:View.GONE);
        // Friend buttons stay hidden until updateHeader knows the friendship; INVISIBLE keeps the
        // add button's space in the layout.
        addFriendButton.setVisibility(View.INVISIBLE);
        removeFriendButton.setVisibility(View.GONE);

        removeFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // The title uses the loaded user, so this button is only shown once loadUser has
                // set it.
                builder.setTitle(getString(R.string.remove_user_dialogue, user.getFirstName(), user.getLastName()));
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes by the argument id; on success the buttons swap and the unfriend
                        // is tracked.
                        RemoveFriendTask removeFriendTask = new RemoveFriendTask(getActivity(), readUserIdArgument(), new AsyncUtil.AsyncTaskCallback<Boolean>() {
                            @Override
                            public void onResult(Boolean result) {
                                if (!result) {
                                    // Something went wrong there.
                                    return;
                                }
                                removeFriendButton.setVisibility(View.GONE);
                                addFriendButton.setVisibility(View.VISIBLE);
                                EverSnapMixPanel.trackUnfriended(getActivity(), EnumMixPanel.FriendLocation.Profile);

                            }
                        });
                        removeFriendTask.execute();
                    }
                });
                builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
        });
        addFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sends the loaded user object; on success the buttons swap the other way.
                AddFriendTask task = new AddFriendTask(getActivity(), user,new AsyncUtil.AsyncTaskCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean result) {
                        if (!result) {
                            // something went wrong
                            return;
                        }
                        addFriendButton.setVisibility(View.INVISIBLE);
                        removeFriendButton.setVisibility(View.VISIBLE);
                        EverSnapMixPanel.trackAddedFriend(getActivity(), EnumMixPanel.FriendLocation.Profile);

                    }
                });

                task.execute();

            }
        });

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the term does not scroll.
                if (TextUtils.isEmpty(s)) {
                    return;
                }

                // Scrolls the first visible item to a negative offset of the header dimension over
                // 250 ms; the flag tells the scroll listener this movement came from typing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    scrolling = true;
                    gridView.smoothScrollToPositionFromTop(gridView.getFirstVisiblePosition(), -getResources().getDimensionPixelOffset(R.dimen.text_size_header),250);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        pullToRefreshGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView listView, int state) {
                // Any user scroll hides the keyboard; a typing-driven scroll keeps it open and
                // clears the flag once the grid is idle.
                if(!scrolling) {
                    Utils.hideKeyboard(getRefreshView());
                } else {
                    if(state == SCROLL_STATE_IDLE) {
                        scrolling = false;
                    }
                }
            }
            @Override
            public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        pullToRefreshGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // On the own profile the first item opens the create album flow.
                if(position == 0 && Utils.isCurrentUserId(prefs,userId)) {
                    Intent addAlbum = CreateAlbumActivity.createImportGalleryIntent(getActivity(),
                            "profile-albums");
                    startActivity(addAlbum);
                } else {

                    // Other positions open the album at that adapter position, tagged with the
                    // profile-albums analytics category.
                    Album album = albumAdapter.getItem(position);
                    openGallery(album.getAlbumId(), AnalyticsTracker.AnalyticsBundle.ofCategoryLabel("profile-albums", null));
                }
            }
        });

        pullToRefreshGrid.setOnRefreshListener(refreshListener);
    }

    @Override
    public void refresh() {
        // Does nothing before onViewCreated has bound the grid.
        if(pullToRefreshGrid != null) {
            refreshListener.onRefresh(pullToRefreshGrid);
        }
    }

    public final PullToRefreshBase.OnRefreshListener<GridView> refreshListener = new PullToRefreshBase.OnRefreshListener<GridView>() {
        @Override
        public void onRefresh(PullToRefreshBase<GridView> refreshView) {
            // Offline, the pull indicator is ended at once; online, albums reload with refreshing
            // set so no progress bar shows, and the album task's callback ends the indicator.
            if(!ConnectionUtil.isConnected(ConnectionUtil.getConnectivityManager(getActivity()))) {
                refreshView.onRefreshComplete();
            } else {
                loadAlbums(true, true);
                fetchFriends();
            }
        }
    };

    /**
     * Counts the signed-in user's local friends that also appear in the profile's friend list, so
     * it depends on User equality; for example local A, B, C against profile B, C, D gives 2. A
     * null local list gives 0.
     */
    public final int countMutualFriends(){
        ArrayList<User> currentUserFriends = DBCommand.getFriends(getActivity());
        int count = 0;
        if(currentUserFriends!=null){
            ArrayList<User> users = DBCommand.getFriends(getActivity());
            for (User u:users){
                if(friends.contains(u)) count++;
            }
        }
        return count;
    }

    public final void fetchFriends() {
        // Passes the signed-in user's id and the profile id; the result carries the total count
        // and one page of users.
        GetAllFriendsTask task = new GetAllFriendsTask(getActivity(), homeTabValue, userId, new AsyncUtil.AsyncTaskCallback<PaginatedRequest>()   {
            @Override
            public void onResult(PaginatedRequest result) {
                // A null result keeps the previous friends and count.
                if(result ==null) return;
                friendsNum = result.getCount();
                // The payload must be an ArrayList of User, or the cast throws.
                friends = (ArrayList<User>) result.getPayload();
                // Another profile refetches the user, whose callback redraws the header with the
                // new count; the own profile stores the count in prefs and redraws from there.
                if(!ownProfile){
                    loadUser(readUserIdArgument());
                }else{
                    prefs.edit().putInt("user_friends_num",friendsNum).apply();
                    loadProfileFromPrefs();
                }
            }
        });

        task.execute();
    }

    public final int readUserIdArgument(){
        Bundle args = getArguments();
        // -1 is returned when there are no arguments or no id key.
        int userId = -1;
        if(args != null){
            userId = args.getInt("KEY_USER_ID", -1);

        }
        return userId;
    }

    public final void updateSearchVisibility() {
        // The search box shows only with more than 10 albums: 11 shows it, 10 or a null list hides
        // it.
        if (albums != null && albums.size() > 10) {
            searchBox.setVisibility(View.VISIBLE);
        } else {
            searchBox.setVisibility(View.GONE);
        }
    }

    public void loadProfileFromPrefs(){
        // Prefs are loaded here if not set yet, so the method works before onActivityCreated
        // assigns them.
        if(prefs == null) prefs = ElnorelPref.getPreferences(getActivity());
        // Missing values default to null names, an empty thumb and 0 friends.
        firstName = prefs.getString("user_first_name", null);
        lastName = prefs.getString("user_last_name", null);
        thumb = prefs.getString("user_thumb","");
        friendsNum =prefs.getInt("user_friends_num",0);
        updateHeader(firstName,lastName,thumb,friendsNum);
    }

    public final void loadUser(int userId){
        // Cancels any earlier request so only the latest one updates the header.
        AsyncUtil.cancelTask(userInfoTask);

        userInfoTask = new RetrieveUserInfoTask(getActivity(), userId, new AsyncUtil.AsyncTaskCallback<User>() {
            @Override
            public void onResult(User result) {
                // A null result keeps the previous user and header.
                if (result != null) {
                    user = result;
                    updateHeader(result.getFirstName(), result.getLastName(), result.getThumb(), friendsNum);
                }
            }
        }
        );
        userInfoTask.execute();
    }

    public final void filterAlbums(CharSequence term) {
        // Nothing to filter before the first album load.
        if (albums == null) return;
        ArrayList<Album> filtered = new ArrayList<Album>();
        for (Album album : albums) {
            // An empty term lets every album through and hides the count.
            if (TextUtils.isEmpty(term)) {
                filtered.add(album);
                searchCountText.setVisibility(View.GONE);
                continue;
            }

            // The term is trimmed and lowercased, then matched as a substring of "first last" or
            // the title; for example "ann s" matches owner Ann Smith.
            term = term.toString().trim().toLowerCase();
            firstName = album.getOwner().getFirstName().toLowerCase();
            lastName = album.getOwner().getLastName().toLowerCase();
            title = album.getTitle().toLowerCase();

            if ((firstName + " " + lastName).contains(term) || title.contains(term)) {
                filtered.add(album);
            }
        }

        // Exactly one match uses the singular string; any other count, including 0, uses the
        // plural string with the number.
        if (TextUtils.isEmpty(term)) {
            searchCountText.setVisibility(View.GONE);
        } else {

            searchCountText.setVisibility(View.VISIBLE);

            if (filtered.size() == 1) {
                searchCountText.setText(getString(R.string.search_profile_single, 1));
            } else {
                searchCountText.setText(getString(R.string.search_profile, filtered.size()));
            }
        }

        // Only the adapter gets the filtered list; albums keeps the full list, so an empty term
        // shows everything again.
        albumAdapter.setAlbums(filtered);
    }

    /**
     * mText is the header view; the settings view was already bound from the same header in
     * onViewCreated.
     */
    public final void bindHeader(View mText) {
        profilePicture = (CircleImageView) mText.findViewById(R.id.imageViewProfileProfilePic);


        settingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings open only on the own profile, with request code 2, which
                // onActivityResult checks.
                if (isOwnProfile()) {
                    Intent intent = new Intent(getActivity(), AccountSettingsActivity.class);
                    startActivityForResult(intent, 2);
                }
            }
        });

        nameText = (TextView) mText.findViewById(R.id.textViewUserName);
        ownAlbumCountText = (TextView) mText.findViewById(R.id.textViewProfileBigNumber1);
        invitedAlbumCountText = (TextView) mText.findViewById(R.id.textViewProfileText1);
        friendsCountText = (TextView) mText.findViewById(R.id.textViewProfileBigNumber2);

        friendsCountText.setOnClickListener(friendsClickListener);
    }

    public class OnFriendsClickListener implements View.OnClickListener{
        private OnFriendsClickListener(){}

        @Override
        public void onClick(View v){
            // No dialog opens when the count is zero.
            if(getFriendsNum() ==0) return;
            // The dialog gets the profile id, the signed-in id, the shown name and the activity's
            // callback manager, then the current friend list.
            friendListDialog = DialogFragmentFriendList.newInstance(getUserId(),getHomeTabValue(),getNameView().getText().toString(),((EversnapBaseActivity)getActivity()).getCallbackManager());
            friendListDialog.setFriends(getFriends());
            friendListDialog.show(getActivity().getSupportFragmentManager(),friendListDialog.getTag());
        }
    }

    private boolean isOwnProfile(){
        return ownProfile;
    }
    private int getHomeTabValue(){
       return homeTabValue;
    }

    private int getFriendsNum(){
        return friendsNum;
    }
    private ArrayList<User> getFriends(){
        return friends;
    }
    private int getUserId(){
        return userId;
    }
    private TextView getNameView(){
        return nameText;
    }
    private View getSettingsView(){
        return settingsView;
    }
    private PullToRefreshGridView getRefreshView(){
        return pullToRefreshGrid;
    }
    private ProgressBar getProgressBar(){
        return progressBar;
    }
    private ArrayList<Album> getAlbums(){
        return albums;
    }
    private EditText getSearchBox(){
        return searchBox;
    }
    private ListAlbumAdapter getAlbumAdapter(){
        return albumAdapter;
    }

    private void setAlbums(ArrayList<Album> albums){
        this.albums = albums;
    }
    public final void updateHeader(String firstName, String lastName, String thumb, int friendCount) {
        // Async callbacks can arrive after the view is gone; updates are skipped unless the
        // fragment is added, not detached and visible.
        if(isDetached() || !isVisible() || !isAdded()) return;
        nameText.setText(Utils.formatFullName(firstName, lastName));

        // On another profile a positive mutual count is appended, giving "count mutual-text" in
        // one string.
        friendsCountText.setText(getString(R.string.profile_number,friendCount));
        if(!isOwnProfile()) {
            int mutual = countMutualFriends();
            if(mutual >0) {
                friendsCountText.setText(getString(R.string.profile_number,friendCount)+" "+getString(R.string.profile_mutual_friends,mutual));
            }
        }
        friendPicturesAdapter.setUsers(friends);

        // No buttons on the own profile or before the user is known; otherwise add or remove,
        // depending on isFriend.
        if(!isOwnProfile()){
            if(user!=null){
                if(!user.isFriend()){
                    addFriendButton.setVisibility(View.VISIBLE);
                    removeFriendButton.setVisibility(View.GONE);
                }else{
                    addFriendButton.setVisibility(View.INVISIBLE);
                    removeFriendButton.setVisibility(View.VISIBLE);
                }
            }else{
                addFriendButton.setVisibility(View.GONE);
                removeFriendButton.setVisibility(View.GONE);
            }
        }else{
            addFriendButton.setVisibility(View.GONE);
            removeFriendButton.setVisibility(View.GONE);
        }



        // The thumb goes into the profile picture with a placeholder, RGB_565 decoding and a
        // 10%-size thumbnail first.
        BitmapRequestBuilder<String, Bitmap> builder = Glide.with(this)
                .load(thumb).asBitmap();

        builder.placeholder((R.drawable.general_user_default_zoom));
        builder.format(DecodeFormat.PREFER_RGB_565);
        builder.thumbnail(0.1f);

        builder.into(profilePicture);

        // A second request for the same thumb is blurred with radius 8, darkened with a
        // translucent black filter, and set as the settings view's background.
        BitmapTypeRequest<String> settingsRequest = Glide.with(this)
                .load(thumb).asBitmap();

        settingsRequest.format(DecodeFormat.PREFER_RGB_565);
        settingsRequest.thumbnail(0.1f);

        SimpleTarget<Bitmap> settingsTarget = new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                BitmapDrawable drawable =  new BitmapDrawable(getResources(), UiUtils.blurBitmap(resource, 8));
                drawable.setColorFilter(Color.parseColor("#90000000"), PorterDuff.Mode.DARKEN);
                // setBackground needs API 16; older versions use setBackgroundDrawable.
                if(Build.VERSION.SDK_INT >=16){
                    getSettingsView().setBackground(drawable);
                }else{
                    getSettingsView().setBackgroundDrawable(drawable);
                }
            }
        };
        settingsRequest.into(settingsTarget);
    }
    public void updateAlbumCounts(int numAlbums, int numOwnAlbums, int numInviteeAlbums) {
        // Skips the update when the fragment is not attached.
        if(!isAdded()) return;

        invitedAlbumCountText.setText(""+numInviteeAlbums);
        ownAlbumCountText.setText(""+numOwnAlbums);
    }

    public final void openGallery(long id, AnalyticsTracker.AnalyticsBundle bundle) {
        Intent intent = IntentGalleryFactory.createAlbumIntent(id, bundle);
        startActivity(intent);
    }

    public void loadAlbums(final boolean reloadFromServer, final boolean refreshing) {
        if (getActivity() == null) {
            return;
        }

        // A server load happens only when asked for and the network is available.
        final boolean connected = reloadFromServer && ConnectionUtil.isNetworkAvailable(getActivity());

        final Activity activity = getActivity();
        final boolean loadingFromServer = connected;

        new AsyncTask<Void, Void, ArrayList<Album>>() {
            @Override
            public void onPreExecute() {
                // The progress bar shows only for a server load that is not a pull-to-refresh,
                // which has its own indicator.
                if (refreshing || !loadingFromServer) {
                    getProgressBar().setVisibility(View.GONE);
                } else {
                    getProgressBar().setVisibility(View.VISIBLE);
                }
            }

            @Override
            public ArrayList<Album> doInBackground(Void... params) {
                if (activity == null) {
                    return null;
                }
                // Reads the profile's albums from the local database off the main thread.
                return DBCommand.getAlbumsByType(activity, getUserId());
            }

            @Override
            public void onPostExecute(ArrayList<Album> albums) {
                super.onPostExecute(albums);
                if (activity == null) {
                    return;
                }

                // Albums owned by the profile id count as own, all others as invited; for example
                // 5 albums with 3 owned give own 3 and invited 2.
                if(albums!=null) {
                    int numMyAlbums = 0;
                    int numInvitedAlbums = 0;
                    for (Album album : albums) {
                        if (album.getOwner().getMemberId() == getUserId()) {
                            numMyAlbums++;
                        } else {
                            numInvitedAlbums++;
                        }
                    }
                    updateAlbumCounts(albums.size(), numMyAlbums, numInvitedAlbums);
                }

                setAlbums(albums);
                getAlbumAdapter().setAlbums(albums);
                refreshSearchVisibility(ProfileFragment.this);
                // Clearing the search box fires both text watchers, so filterAlbums runs with an
                // empty term and the full list stays shown.
                getSearchBox().setText("");

            }
        }.execute();


        // The server load runs alongside the local read; any earlier server task is cancelled
        // first.
        if (connected) {
            AsyncUtil.cancelTask(albumListTask);
            albumListTask = new GetAlbumListTask(getActivity(), userId, new AsyncUtil.AsyncTaskCallback<ArrayList<Album>>() {

                @Override
                public void onResult(ArrayList<Album> result) {

                    // The pull indicator ends whether or not the fetch succeeded.
                    getRefreshView().onRefreshComplete();
                    if(result != null) {

                        setAlbums(result);
                        int numMyAlbums = 0;
                        int numInvitedAlbums = 0;
                        for (Album album : getAlbums()) {
                            if (album.getOwner().getMemberId() == getUserId()) {
                                numMyAlbums++;
                            } else {
                                numInvitedAlbums++;
                            }
                        }
                        updateAlbumCounts(result.size(), numMyAlbums, numInvitedAlbums);
                        getAlbumAdapter().setAlbums(result);

                        // Hiding the progress bar and updating search visibility run on the UI
                        // thread, and only while an activity is attached.
                        if(getActivity()!=null)getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getProgressBar().setVisibility(View.GONE);
                                refreshSearchVisibility(ProfileFragment.this);
                            }
                        });


                    } else {
                        // A failed fetch hides the progress bar and shows an error toast, leaving
                        // the local albums in place.
                        getProgressBar().setVisibility(View.GONE);
                        CustomToastUtil.showToastResource(getActivity(), R.string.fetching_albums_error, Toast.LENGTH_SHORT);
                    }
                }
            });
            albumListTask.execute();
        }
    }

    private static void refreshSearchVisibility(ProfileFragment fragment){fragment.updateSearchVisibility();
    }

    /**
     * On the own profile, local friends are used and the server is asked only when requested and
     * the local list is empty; otherwise the local count is saved to prefs and the header redrawn.
     * On another profile, only a requested fetch does anything.
     */
    public final void loadFriendsList(boolean withFriendRequest){
        if(ownProfile){
            friends = DBCommand.getFriends(getActivity());
            if(withFriendRequest&& (friends==null||friends.size()==0)) {
                fetchFriends();
            }else {
                friendsNum = friends.size();
                friendPicturesAdapter.setUsers(friends);
                prefs.edit().putInt("user_friends_num",friendsNum).apply();
                loadProfileFromPrefs();
            }
        } else {
            if(withFriendRequest) {
                fetchFriends();
            }
        }
    }


}
