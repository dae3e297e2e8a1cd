/*
 * Shows a dialog listing one user's friends in a recycler view, headed by that user's name.
 * newInstance keeps the user id, page size, name and Facebook callback manager in plain fields,
 * and setFriends can hand over a preset list before the view exists. onCreateView inflates and
 * binds the views; onViewCreated then builds the adapter, shows the loading state, adds the preset
 * list and starts a Facebook login through the host activity. Only when that login's Runnable runs
 * does loadFriends fetch a page through GetAllFriendsTask and append it to the same adapter.
 */
package com.elnorel.android.frags.dialogfragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.CallbackManager;
import com.elnorel.android.R;
import com.elnorel.android.activity.EversnapBaseActivity;
import com.elnorel.android.adapter.EversnapRecyclerView;
import com.elnorel.android.adapter.recyclerViewAdapter.RecyclerFriendListAdapter;
import com.elnorel.android.db.models.User;
import com.elnorel.android.task.GetAllFriendsTask;
import com.elnorel.android.task.PaginatedRequest;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.FacebookLoginUtil;

import java.util.ArrayList;

public class DialogFragmentFriendList extends DialogFragment {
    private int pageSize;
    private int userId;
    private String userName;
    private CallbackManager facebookCallbackManager;
    private RecyclerFriendListAdapter adapter;
    private ArrayList<User> friends;

    @BindView(R.id.recyclerView)
    EversnapRecyclerView recyclerView;
    @BindView(R.id.recycler_loading_view)
    View recyclerLoadingView;
    @BindView(R.id.recycler_empty_view)
    TextView recyclerEmptyView;
    @BindView(R.id.tv_friendsof)
    TextView tvFriendsOf;

    public static DialogFragmentFriendList newInstance(int userId ,int pageSize, String userName, CallbackManager callbackManager){
        DialogFragmentFriendList d=new DialogFragmentFriendList();
        d.userId=userId;
        d.pageSize=pageSize;
        d.facebookCallbackManager=callbackManager;
        d.userName=userName;
        return d;
    }
    /**
     * A null list is ignored, so an earlier list is kept; the list is only read in onViewCreated,
     * so it must be set before the view is created to appear.
     */
    public void setFriends(ArrayList<User> frds){
        if(frds==null){
            return;
        }

        this.friends=frds;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Removes the dialog's title bar; window features must be requested before the dialog sets
        // its content, which happens after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View v=inflater.inflate(R.layout.dialog_fragment_finish_return, container,false);
        // The bound view fields stay null until this call fills them from the inflated layout.
        ButterKnife.bind(this,v);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setEmptyAndProgressViews(recyclerEmptyView,recyclerLoadingView);

         adapter = new RecyclerFriendListAdapter(getContext(),userId,pageSize);
         recyclerView.setAdapter(adapter);
         recyclerView.showLoadingState();
         adapter.addUsers(friends);

        String title=getString(R.string.fragment_title_friendsof,userName);
        tvFriendsOf.setText(title);

        // The cast needs the host to be an EversnapBaseActivity, otherwise a ClassCastException is
        // thrown; loadFriends runs only from the Runnable given here.
        FacebookLoginUtil.loginWithBaseActivity((EversnapBaseActivity) getActivity(), facebookCallbackManager, new Runnable() {
            @Override
            public void run() {
                loadFriends();
            }
        });
    }

    /**
     * Relies on the adapter built in onViewCreated; the callback casts the page payload to a list
     * of users and appends it, so fetched friends add to any preset ones rather than replacing
     * them.
     */
    public void loadFriends() {
        new GetAllFriendsTask(getContext(), pageSize, userId, new AsyncUtil.AsyncTaskCallback<PaginatedRequest>() {
            @Override
            public void onResult(PaginatedRequest paginatedRequest) {
                adapter.addUsers((ArrayList<User>) paginatedRequest.getPayload());
            }
        }).execute();
    }
}
