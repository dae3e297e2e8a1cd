/*
 * Lists notifications in a pull-to-refresh list and keeps the badge count in step with them.
 * onViewCreated finds the list and sets its listeners before onActivityCreated attaches the
 * adapter and starts two loads, a RefreshNotificationCenterTask and a database read, both ending
 * in onItemsLoaded, which swaps in the new list, updates the adapter and recounts the badge.
 * Clicking a row opens the item's intent and marks it seen on screen, in memory and in the
 * database, while markAllAsRead marks every loaded item at once. The items field is shared by the
 * click handler, the badge count and markAllAsRead, so it must match what the adapter shows.
 */
package com.elnorel.android.frags.drawertabs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elnorel.android.R;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.gallery.adapters.NotificationCenterAdapter;
import com.elnorel.android.notification.NotificationEversnap;
import com.elnorel.android.notification.NotificationItem;
import com.elnorel.android.task.AsyncTask;
import com.elnorel.android.task.RefreshNotificationCenterTask;
import com.elnorel.android.util.AnalyticsTracker;
import com.elnorel.android.util.AsyncUtil;

import java.util.ArrayList;

public class NotificationCenterFragment extends HomeTabFragment implements PullToRefreshBase.OnRefreshListener<ListView> {
    private PullToRefreshListView listView;
    private NotificationCenterAdapter adapter;
    private ArrayList<NotificationItem> items;

    @Override
    public void refresh() {
    }

    /**
     * Counts items not yet seen; e.g. five items with two seen gives 3, which updateBadge passes
     * on.
     */
    private int countUnread() {
        int count = 0;

        for (NotificationItem item : items) {
            if (item.isSeen() == false) {
                count++;
            }
        }

        return count;
    }

    private void loadItemsFromDb() {
        new AsyncTask<Void, Void, ArrayList<NotificationItem>>() {
            @Override
            public ArrayList<NotificationItem> doInBackground(Void... voids) {
                return DBCommand.getNotifications(getActivity());
            }

            @Override
            public void onPostExecute(ArrayList<NotificationItem> items) {
                // Results that arrive after the fragment is detached are dropped.
                if (getActivity() == null) return;
                onItemsLoaded(items);
            }
        }.execute();
    }

    private void updateBadge() {
        NotificationEversnap.setBadgeCount(countUnread());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_notificationcenter, container, false);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        items = new ArrayList<>();
        adapter = new NotificationCenterAdapter(getActivity());

        listView.getRefreshableView().setAdapter(adapter);

        // The two loads run concurrently and each replaces the list, so whichever callback runs
        // last decides what is shown.
        fetchItems(false);
        loadItemsFromDb();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Runs before onActivityCreated, which needs listView to be set.
        listView = (PullToRefreshListView) view.findViewById(R.id.listView);
        listView.setOnRefreshListener(this);
        listView.getRefreshableView().setSelector(R.color.transparent);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is treated as the list's header row, so position 1 maps to items
                // index 0.
                NotificationItem item = items.get(position-1);

                Intent intent = item.createIntent(getActivity(), "pull-notifications");
                if (intent != null) {
                    String extrasText = "intent.getExtras() = " + intent.getExtras();
                    startActivity(intent);
                }

                // Set View State
                Object tag = view.getTag();
                // Updates the tapped row at once, since the adapter is not told to redraw.
                if (tag instanceof NotificationCenterAdapter.ViewHolder) {
                    ((NotificationCenterAdapter.ViewHolder) tag).setReadState(true);
                }

                // The flag is set before updateBadge recounts, so the badge drops by one for a
                // newly read item; the database write runs in the background.
                item.setSeen(true);
                markItemRead(getActivity(), item);
                updateBadge();
            }
        });
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Passes isForced true, unlike the initial load.
        fetchItems(true);
        AnalyticsTracker.trackEvent(getActivity(), "pull-notifications", "forced-refresh", null);
    }

    public void fetchItems(boolean isForced) {
        new RefreshNotificationCenterTask(getActivity(),
                new AsyncUtil.AsyncTaskCallback<ArrayList<NotificationItem>>() {
                    @Override
                    public void onResult(ArrayList<NotificationItem> notificationItems) {
                        if (getActivity() == null) return;
                        onItemsLoaded(notificationItems);
                    }
                }, isForced).execute();
    }

    private void onItemsLoaded(ArrayList<NotificationItem> items) {
        // A null result keeps the current list, but the refresh indicator is ended either way so
        // it never stays spinning.
        if (items != null) {
            this.items = items;
            adapter.setNotifications(this.items);

            updateBadge();
        }

        listView.onRefreshComplete();
    }

    /**
     * Flags are flipped on the background thread; when nothing was unread, or context is null, it
     * returns early and skips the database call and badge reset, yet onPostExecute still marks
     * visible rows and runs resultRunnable.
     */
    public void markAllAsRead(Context context, Runnable resultRunnable) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                if (context == null) {
                    return null;
                }

                int unread = 0;
                if (items != null) {
                    // Set all unseen to seen and count how many were unseen
                    for(NotificationItem item : items) {
                        if (!item.isSeen()) {
                            unread++;
                            item.setSeen(true);
                        }
                    }
                }

                // Don't do anything else when all notifications are seen already.
                if (unread == 0) {
                    return null;
                }

                // Persist changes and update badge count.
                DBCommand.markNotificationsRead(context, (ArrayList<NotificationItem>) null);
                NotificationEversnap.setBadgeCount(0);

                return null;
            }

            @Override
            public void onPostExecute(Void v) {
                // When the fragment is detached resultRunnable is not run; only the rows currently
                // on screen are redrawn as read.
                if (getActivity() == null) return;

                // Set View State for every visible row.
                for (int i = 0; i < listView.getRefreshableView().getChildCount(); ++i) {
                    Object tag = listView.getRefreshableView().getChildAt(i).getTag();
                    if (tag instanceof NotificationCenterAdapter.ViewHolder) {
                        ((NotificationCenterAdapter.ViewHolder) tag).setReadState(true);
                    }
                }

                resultRunnable.run();
            }
        }.execute();
    }

    /**
     * Persists one item's read state in the background with no callback, so the click handler does
     * not wait for it.
     */
    private void markItemRead(final Context context, final NotificationItem item) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                ArrayList<NotificationItem> items = new ArrayList<>();
                items.add(item);

                DBCommand.markNotificationsRead(context, items);
                return null;
            }
        }.execute();
    }
}
