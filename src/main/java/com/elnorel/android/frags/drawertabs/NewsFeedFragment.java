/*
 * Shows a paginated news feed in a pull-to-refresh list with a header row. loadFeed is the one
 * loader: an empty cursor fetches the first page and replaces the list, a non-empty one fetches
 * the page at that cursor and appends it. Each result stores the response's next URL in cursor,
 * which the scroll listener passes back to loadFeed near the end of the list, and isLoading stops
 * that listener from starting a second request while one runs. newsFeedItems is marked for Icepick
 * state and cursor is written to the saved Bundle, so on recreation the adapter is refilled from
 * them without a request.
 */
package com.elnorel.android.frags.drawertabs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elnorel.android.R;
import com.elnorel.android.adapter.NewsFeedAdapter;
import com.elnorel.android.gallery.models.NewsFeedItem;
import com.elnorel.android.task.GetNewsFeedListTask;
import com.elnorel.android.task.PaginatedRequest;
import com.elnorel.android.util.AsyncUtil;

import icepick.State;

import java.util.ArrayList;

public class NewsFeedFragment extends HomeTabFragment {

    private NewsFeedAdapter adapter;

    protected boolean isScrolling;
    private boolean isLoading;
    /**
     * Rows left below the visible ones before the next page is requested; e.g. 40 rows with first
     * visible 28 and 6 visible leaves 40 − 34 = 6, under 8, so the next page loads.
     */
    private int prefetchThreshold = 8;
    private static final String STATE_CURSOR = "news_feed_cursor";
    private String cursor;
    private String headCursor;
    @State
    protected ArrayList<NewsFeedItem> newsFeedItems;

    PullToRefreshListView listView;
    ProgressBar progressBar;

    private LinearLayout headerView;

    public static NewsFeedFragment newInstance() {
        return  new NewsFeedFragment();
    }

     @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_news_feed, container, false);
        ButterKnife.bind(this, v);

        return v;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clears Glide's in-memory image cache whenever the tab stops, so images are loaded again
        // when it returns.
        Glide.get(getActivity()).clearMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_CURSOR, cursor);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = new NewsFeedAdapter(getBaseActivity());
        listView = (PullToRefreshListView) view.findViewById(R.id.listView);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // Inflated against the inner ListView for layout params but not attached, then added to it
        // as a header row.
        headerView= (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.list_view_header_news_feed,listView.getRefreshableView(), false);
        listView.getRefreshableView().addHeaderView(headerView);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                loadFeed("");
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any non-idle state (touch scroll or fling) counts as scrolling, so onScroll
                // calls made while idle, such as after layout, never trigger a page load.
                isScrolling = scrollState != 0;
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

                if (!isScrolling || isLoading || totalItemCount - (firstVisibleItem + visibleItemCount) >= prefetchThreshold) {
                    return;
                }

                // An empty cursor means the last response gave no next page; isAdded avoids
                // loading after the fragment is detached.
                if (isAdded() && !TextUtils.isEmpty(cursor)) {
                    loadFeed(cursor);
                }
            }
        });

        listView.setAdapter(adapter);

        if (savedInstanceState == null) {
            newsFeedItems = new ArrayList<>();
            isLoading = false;

            listView.setRefreshing(true);
            progressBar.setVisibility(View.VISIBLE);
            loadFeed("");
        } else {
            // Relies on newsFeedItems having been restored from the Bundle before this point; only
            // the cursor is read here.
            cursor = savedInstanceState.getString(STATE_CURSOR);
            adapter.replaceItems(newsFeedItems);
        }
    }

    @Override
    public void refresh() {
        loadFeed("");
    }

    private void hideRefreshIndicator() {
        if (listView == null) {
            return;
        }

        listView.onRefreshComplete();
    }

    public void loadFeed(String cursor) {
        // Set for both branches and cleared only in the callbacks, also when the result is null,
        // so a failed page can be retried by scrolling again.
        isLoading = true;
        if (!TextUtils.isEmpty(cursor)) {
            new GetNewsFeedListTask(getActivity(), cursor, new AsyncUtil.AsyncTaskCallback<PaginatedRequest>() {

                @Override
                public void onResult(PaginatedRequest pr) {
                    isLoading = false;
                    if (progressBar != null && progressBar.isShown()) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (pr != null) {
                        ArrayList<NewsFeedItem> page = (ArrayList<NewsFeedItem>) pr.getPayload();
                        // The list is copied before appending, so the list object earlier passed
                        // to adapter.replaceItems is not changed here; the adapter gets only the
                        // new page.
                        newsFeedItems = new ArrayList<>(newsFeedItems);
                        newsFeedItems.addAll(page);
                        adapter.addItems(page);
                        NewsFeedFragment.this.cursor = pr.getNextUrl();
                        headCursor = pr.getPreviousUrl();
                    }
                }
            }).execute();
        } else {
            // Unlike the paging branch, this one also ends the pull-to-refresh indicator, since it
            // serves pull-to-refresh, refresh and the first load.
            new GetNewsFeedListTask(getActivity(), new AsyncUtil.AsyncTaskCallback<PaginatedRequest>() {

                @Override
                public void onResult(PaginatedRequest pr) {
                    if (progressBar != null && progressBar.isShown()) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (pr != null) {
                        newsFeedItems = (ArrayList<NewsFeedItem>) pr.getPayload();
                        adapter.replaceItems(newsFeedItems);
                        NewsFeedFragment.this.cursor = pr.getNextUrl();
                        headCursor = pr.getPreviousUrl();
                    }
                    isLoading = false;
                    hideRefreshIndicator();
                }
            }).execute();
        }
    }
}
