/*
 * Shows an album's members in a searchable list, with a per-member options dialog and an
 * owner-only way to remove members. onViewCreated binds the views, and onActivityCreated then
 * reads members, items and the Album from the arguments and attaches an AlbumMemberAdapter to the
 * list. Typing in the search field rebuilds a filtered copy of the shared members list and hands
 * it to the adapter. A confirmed kick-out removes the member from that same list. The action bar
 * shows the people count while resumed and goes back to the album title on pause.
 */
package com.elnorel.android.frags.gallery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnorel.android.R;
import com.elnorel.android.activity.GalleryContainer;
import com.elnorel.android.activity.ProfileActivity;
import com.elnorel.android.db.models.Album;
import com.elnorel.android.frags.EversnapBaseFragment;
import com.elnorel.android.frags.tagging.AlbumMemberAdapter;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.gallery.models.Member;
import com.elnorel.android.mixpanel.EverSnapMixPanel;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.task.KickOutUserTask;
import com.elnorel.android.util.AnalyticsTracker;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.CustomToastUtil;

import java.util.ArrayList;

public class AlbumMemberListFragment extends EversnapBaseFragment {

    /**
     * Argument keys written by newInstance and read in onActivityCreated; ALBUM_ID_KEY holds the
     * whole Album parcelable, not a numeric id.
     */
    public static String MEMBER_LIST_KEY = "memberList",
            ITEM_LIST_KEY = "itemList",
            ALBUM_ID_KEY = "albumId";

    /**
     * Full, unfiltered member list: search copies from it, kick-out removes from it, and the
     * retained instance keeps it across recreation.
     */
    public ArrayList<Member> members;

    public Album album;

    public AlbumMemberAdapter adapter;

    public ListView listView;

    /**
     * Read from the "userid_temp" preference, defaulting to 0, and compared with member ids and
     * album ownership to decide whether removal is offered.
     */
    public int currentUserId;

    /**
     * Row callbacks passed to the adapter: the tag action opens the options dialog and the row
     * click opens the member's profile.
     */
    public final AlbumMemberAdapter.ProfileClickListener profileClickListener = new AlbumMemberAdapter.ProfileClickListener() {

        @Override
        public void onTagClick(final Member member) {
            View dialogContent = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_tag_option_layout, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(dialogContent);
            final AlertDialog dialog = builder.setCancelable(true).create();
            // The kick-out runs asynchronously, so the dialog closes before the server answers;
            // the list only changes in kickOutMember's callback.
            dialogContent.findViewById(R.id.tag_remove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    kickOutMember(member);
                    dialog.dismiss();
                }
            });
            // The filter option appears only for members whose id is in the adapter's tagged ids.
            if(adapter.getTaggedMemberIds().contains(member.getMemberId())) {
                dialogContent.findViewById(R.id.tag_filter).setVisibility(View.VISIBLE);
            } else {
                dialogContent.findViewById(R.id.tag_filter).setVisibility(View.GONE);
            }
            // Removal needs an album owned by the current user and a different member. With
            // current user 7 as owner, tapping member 7 hides it, so owners cannot remove
            // themselves.
            if(album.isOwnedBy(currentUserId) && currentUserId != member.getMemberId()) {
                dialogContent.findViewById(R.id.tag_remove).setVisibility(View.VISIBLE);
            } else {
                dialogContent.findViewById(R.id.tag_remove).setVisibility(View.GONE);
            }
            // This is the filter option's view; its label is filled with the member's first name
            // through the formatted string.
            TextView txv_removeOption = dialogContent.findViewById(R.id.tag_filter);
            txv_removeOption.setText(getString(R.string.added_by_name_member, member.getFirstName()));
            // Casts the host to GalleryContainer, so this dialog works only inside that activity.
            // It sets the member on the thumbnail adapter, reloads and refreshes the grid and the
            // member count, and then leaves this list.
            dialogContent.findViewById(R.id.tag_filter).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((GalleryContainer)getActivity()).getThumbsFragment().getThumbAdapter().member = member;
                    ((GalleryContainer)getActivity()).getThumbsFragment().reloadAlbumView();
                    ((GalleryContainer)getActivity()).getThumbsFragment().getThumbAdapter().notifyDataSetChanged();
                    ((GalleryContainer)getActivity()).getThumbsFragment().updateMemberCountView();
                    goBack();

                    dialog.dismiss();
                }
            });

            dialog.show();
        }

        @Override
        public void onItemClick(Member member) {
            // userName stays null for a null member or an id of 0 or below, which leads to the
            // toast below.
            String userName = null;
            if(member != null && member.getMemberId() > 0) {
                userName =  member.getFullName();
            }

            // The literal text "null" counts as a missing name, so the user sees the
            // no-longer-exists message instead of an empty profile.
            if(TextUtils.isEmpty(userName) || userName.equals("null")) {
                CustomToastUtil.showToastResource(getActivity(), R.string.user_no_longer_exists, Toast.LENGTH_SHORT);
                return;
            }

            AnalyticsTracker.trackEvent(getActivity(), "members", "open-friend-profile", null);

            Intent intent = ProfileActivity.createIntent(getActivity(), member.getMemberId());
            startActivity(intent);
        }
    };

    /**
     * Creates the fragment with the following arguments:
     * <p>
     * The individual arguments to pass are:
     * <ul>
     * <li> <code>memberList</code>: the members to show </li>
     * <li> <code>itemList</code>: the items to show </li>
     * <li> <code>albumId</code>: the album </li>
     * </ul>
     */
    public static AlbumMemberListFragment newInstance(ArrayList<Member> members, ArrayList<ElementGallery> items, Album album) {
        AlbumMemberListFragment frag = new AlbumMemberListFragment();
        // Capacity 3 matches the three keys; members are stored as Serializable, while items and
        // the album are stored as Parcelable, matching the getters in onActivityCreated.
        Bundle args = new Bundle(3);
        args.putSerializable(MEMBER_LIST_KEY, members);
        args.putParcelableArrayList(ITEM_LIST_KEY, items);
        args.putParcelable(ALBUM_ID_KEY, album);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.member_list_layout, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only views are bound here; listView gets its adapter later, in onActivityCreated.
        this.listView = (ListView) view.findViewById(R.id.member_list_view);

        this.searchEditText = view.findViewById(R.id.txtSearch);

        view.findViewById(R.id.btn_back_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        // Hides the soft keyboard once the search field loses focus.
        this.searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus && v != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        this.searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke rebuilds the result from the full list, so deleting characters
                // brings entries back. Whitespace-only input is not empty, but it trims to "",
                // which every name contains, so all members stay.
                ArrayList<Member> newSearchingItems = new ArrayList<>();

                for (Member item : members) {
                    if (TextUtils.isEmpty(s)) {
                        newSearchingItems.add(item);
                    } else {
                        String keyword = s.toString().trim().toLowerCase();
                        // Matches on "first last" in lower case, so a keyword may span the space.
                        // Keyword "n l" matches "Ann Lee" because "ann lee" contains it.
                        String value = item.getFirstName().toLowerCase() + " " + item.getLastName().toLowerCase();
                        if (value.contains(keyword)) {
                            newSearchingItems.add(item);
                        }
                    }
                }
                // Only the adapter gets the filtered copy; members stays complete for the next
                // search.
                adapter.setMembers(newSearchingItems);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments, setup stops here and no adapter is attached.
        if (args == null)
            return;

        // Members are read from the arguments on first creation, or when no retained list exists.
        // With setRetainInstance(true), the retained field keeps its current value, including
        // removals, across recreation.
        if (savedInstanceState == null || this.members == null) {
            this.members = (ArrayList<Member>) args.getSerializable(MEMBER_LIST_KEY);
        }
        // Items are read from the arguments on every call, unlike members.
        ArrayList<ElementGallery> items = args.getParcelableArrayList(ITEM_LIST_KEY);

        // Album used for the kick-out action
        album = args.getParcelable(ALBUM_ID_KEY);

        // The title changes only when there is at least one member; with an empty list the current
        // title stays.
        if (members != null && members.size() > 0) {
            int numMembers = members.size();
            // The count both picks the plural form and fills the format argument, e.g. 3 gives the
            // "other" form with 3.
            String template = getActivity().getResources().getQuantityString(R.plurals.num_people, numMembers, numMembers);
            if (getCompatActivity().getSupportActionBar() != null)
                getCompatActivity().getSupportActionBar().setTitle(template);
        }

        this.currentUserId = ElnorelPref.getPreferences(getActivity()).getInt("userid_temp", 0);

        // The adapter also receives whether the current user owns the album and who the owner is.
        this.adapter = new AlbumMemberAdapter(getActivity(), this.members, items, profileClickListener,
                album.isOwnedBy(this.currentUserId), album.getOwner());
        listView.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps members across configuration changes, which the null check
        // in onActivityCreated relies on.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // Turns on the up arrow, whose android.R.id.home click onOptionsItemSelected turns into
        // goBack.
        if (getCompatActivity().getSupportActionBar() != null)
            getCompatActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            return goBack();
        } else
            return super.onOptionsItemSelected(item);
    }

    public boolean goBack() {
        // Pops the most recent back-stack entry of the activity's fragment manager; returning true
        // marks the menu event as handled.
        getActivity().getSupportFragmentManager().popBackStack();

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Puts the count back after onPause swapped in the album title; it counts the current
        // list, so removals lower it.
        if (getCompatActivity().getSupportActionBar() != null) {
            if (members != null && members.size() > 0) {
                int numMembers = members.size();
                String template = getActivity().getResources().getQuantityString(R.plurals.num_people, numMembers, numMembers);
                getCompatActivity().getSupportActionBar().setTitle(template);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getCompatActivity().getSupportActionBar() != null) {
            // Gives the action bar back the album title when this screen leaves the foreground.
            getCompatActivity().getSupportActionBar().setTitle(album.getTitle());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Records a "members" screen view on each start.
        AnalyticsTracker.trackScreen(getActivity(), "members");
    }


    public final void kickOutMember(final Member member) {
        // Removes a single member, whose id is sent as a one-element array for this album.
        KickOutUserTask task = new KickOutUserTask(getActivity(), this.album.getAlbumId(), new long[]{member.getMemberId()},
                new AsyncUtil.AsyncTaskCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean result) {
                        // Only a true result changes local state; on failure the list stays as it
                        // was.
                        if (result) {
                            // If the fragment was detached before the task finished, nothing is
                            // updated, not even the members list.
                            if (getActivity() == null)
                                return;
                            EverSnapMixPanel.trackRemovedMember(getActivity(), member.getMemberId());
                            ((GalleryContainer)getActivity()).refreshAlbumList(true, false);
                            // Removing from the full list keeps later searches and the title count
                            // from showing the member again.
                            members.remove(member);
                            adapter.notifyDataSetChanged();
                            AnalyticsTracker.trackEvent(getActivity(), "members", "user-removed", null);
                        }
                    }
                });
        task.executeTask();
    }

    /**
     * Bound in onViewCreated; the focus and text listeners are attached there.
     */
    public EditText searchEditText;
}
