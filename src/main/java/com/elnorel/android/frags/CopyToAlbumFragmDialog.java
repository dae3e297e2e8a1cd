/*
 * Shows a title-less dialog listing the user's albums in a grid, minus the album passed as
 * current, and copies the chosen gallery items into whichever album is tapped. The caller builds
 * it with newInstance and supplies the items through setGalleries or addGallery before any tap.
 * Each onStart reloads the albums on a background task and hands them to the adapter on the UI
 * thread. A tap opens a cancellable progress dialog and starts a CopyToAlbum task that is given
 * the handler. On message 1 or -1 the handler closes the progress dialog, shows a message and
 * dismisses this dialog.
 */
package com.elnorel.android.frags;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.devspark.appmsg.AppMsg;
import com.elnorel.android.R;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.Album;
import com.elnorel.android.gallery.adapters.ListAlbumAdapter;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.task.AsyncTask;
import com.elnorel.android.task.CopyToAlbum;
import com.elnorel.android.ui.dialog.ProgressDialogStoppable;
import com.elnorel.android.util.AnalyticsTracker;
import com.elnorel.android.util.AsyncUtil;

import java.util.ArrayList;

public class CopyToAlbumFragmDialog extends DialogFragment
{
    /**
     * Filled by loadAlbums off the UI thread; the same list goes to the adapter, so a grid
     * position indexes straight into it.
     */
    public ArrayList<Album> albums;

    /**
     * Items to copy; stays null until setGalleries or addGallery is called.
     */
    public ArrayList<ElementGallery> galleries;

    /**
     * The copy currently running, if any; it is cancelled before a new one starts and when the
     * progress dialog is cancelled.
     */
    public CopyToAlbum copyTask;

    public ProgressDialogStoppable progressDialog;

    public GridView gridView;

    public ListAlbumAdapter albumAdapter;

    public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Cancelling the progress dialog cancels the copy task, so the user can back out of a
            // long copy.
            progressDialog = ProgressDialogStoppable.showProgressRes(getActivity(), null, R.string.wait, false, new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    AsyncUtil.cancelTask(copyTask);
                }
            });
            AsyncUtil.cancelTask(copyTask);
            // Valid only while albums holds the list the adapter is showing, since position comes
            // from the grid.
            Long albumId = albums.get(position).getAlbumId();
            AsyncUtil.cancelTask(copyTask);
            // The handler is passed in so the task's result message reaches handleMessage below.
            copyTask = new CopyToAlbum(galleries, getActivity(), albumId, handler);
            copyTask.execute();
        }
    };

    /**
     * A Handler built with no looper argument binds to the looper of the thread that runs this
     * field initializer, normally the UI thread that creates the fragment.
     */
    public final Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Runs for every message and relies on progressDialog having been set by a tap before
            // the copy task was started.
            progressDialog.dismiss();
            switch (msg.what)
            {
                // What 1 means success and -1 means failure; any other value only closes the
                // progress dialog and leaves this dialog open.
                case 1:
                {
                    // getActivity and getString need the fragment attached, so the message is
                    // skipped when detached, but dismiss still runs.
                    if (isAdded())
                    {
                        AppMsg.makeText(getActivity(), getString(R.string.messages_photo_save_successful), AppMsg.STYLE_INFO).show();
                        AnalyticsTracker.trackEvent(getActivity(), "photo", "copy-item-to-other-album", null);
                    }
                    dismiss();
                    break;
                }
                case -1:
                {
                    if (isAdded())
                    {
                        AppMsg.makeText(getActivity(), getString(R.string.img_error_copy_try_again), AppMsg.STYLE_ALERT).show();
                    }
                    dismiss();
                    break;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.dialog_frag_album_chooser, container, false);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Runs on every start, so the list is rebuilt each time the dialog becomes visible again;
        // onViewCreated has already created albumAdapter by then.
        loadAlbums(getUserId(), getCurrentAlbum());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        gridView = (GridView) view.findViewById(R.id.grid_view);
        albumAdapter = new ListAlbumAdapter(getActivity(), gridView, false);
        gridView.setAdapter(albumAdapter);
        gridView.setOnItemClickListener(itemClickListener);
    }

    /**
     * Stores only the current album's id, wrapped in an Album so loadAlbums can pass it to
     * List.remove, which matches through Album's equals.
     */
    public static CopyToAlbumFragmDialog newInstance(int userId, long currentAlbumId)
    {
        CopyToAlbumFragmDialog dialogFragment = new CopyToAlbumFragmDialog();
        Bundle bundle = new Bundle();

        bundle.putInt("KEY_USER_ID", userId);

        Album album = new Album();
        album.setAlbumId(currentAlbumId);
        bundle.putParcelable("current_album", album);
        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    public final void loadAlbums(final int userId, final Album currentAlbum)
    {
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>()
        {
            @Override
            public Void doInBackground(Void... params)
            {
                // If the fragment is already detached, the load stops without touching albums or
                // the adapter.
                final Activity activity = getActivity();
                if (activity == null)
                {
                    return null;
                }
                albums = DBCommand.getAlbumsByType(activity, userId);
                // An id of 0 means there is no current album to exclude.
                if (currentAlbum != null && currentAlbum.getAlbumId() != 0L)
                {
                    albums.remove(currentAlbum);
                }
                // Adapter updates must happen on the UI thread, while this method runs on the
                // background thread.
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        albumAdapter.setAlbums(albums);
                    }
                });
                return null;
            }
        };
        asyncTask.execute();
    }

    public Album getCurrentAlbum()
    {
        Bundle bundle = getArguments();
        if (bundle != null)
        {
            return bundle.getParcelable("current_album");
        }
        else
        {
            return null;
        }
    }

    public int getUserId()
    {
        Bundle bundle = getArguments();
        if(bundle != null)
        {
            // Returns -1 when the id is absent or the fragment has no arguments.
            return bundle.getInt("KEY_USER_ID", -1);
        }
        else
        {
            return -1;
        }
    }

    /**
     * Replaces any earlier list with a new one holding just this item, so calling it twice keeps
     * only the second item.
     */
    public void addGallery(ElementGallery elementGallery)
    {
        this.galleries = new ArrayList<ElementGallery>();
        this.galleries.add(elementGallery);
    }

    public void setGalleries(ArrayList<ElementGallery> galleries)
    {
        this.galleries = galleries;
    }

}
