/*
 * Lists albums of one type for a share flow, with a fixed "new album" row above them. The
 * constructor starts loadAlbums, whose task reads the albums from the database and passes the
 * result to updateAlbums, which replaces the adapter's contents with a single change notification.
 * getView reuses rows through ViewHolder tags and shifts every album index down by one, because
 * getCount adds the create row at position 0.
 */
package com.elnorel.android.gallery.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.elnorel.android.R;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.Album;
import com.elnorel.android.task.AsyncTask;

import java.util.ArrayList;

public class AlbumListShareAdapter extends ArrayAdapter<Album> {

    public final Context context;
    public final LayoutInflater inflater;
    public final int type;


    public AlbumListShareAdapter(Context context, int type) {
        super(context, 0);
        this.context = context;
        this.type = type;
        inflater = LayoutInflater.from(context);
        // Loading starts here, so until the task finishes the list shows only the "new album" row.
        loadAlbums();
    }


    public final void loadAlbums() {
        new AsyncTask<Void, Void, ArrayList<Album>>() {
            @Override
            public ArrayList<Album> doInBackground(Void... voids) {
                return DBCommand.getAlbumsByType(getContext(), type);
            }

            @Override
            public void onPostExecute(ArrayList<Album> albums) {
                updateAlbums(albums);
            }
        }.execute();
    }

    // One extra row at the top for creating a new album
    @Override
    public int getCount() {
        return super.getCount() + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.item_album, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.item_album_icon);
            holder.title = (TextView) view.findViewById(R.id.item_album_title);
            holder.subtitle = (TextView) view.findViewById(R.id.item_album_subtitle);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // Position 0 is always the create entry; an album at position p is getItem(p - 1), so with
        // three albums getCount is 4 and positions 1 to 3 show albums 0 to 2.
        if (position == 0) {
            holder.icon.setImageResource(R.drawable.ic_android_black_24dp_new);
            holder.title.setText(context.getString(R.string.new_album));
            holder.subtitle.setText(context.getString(R.string.create_a_new_album));
        } else {
            Album album = getItem(position - 1);
            // The cover loads into the reused icon with a placeholder until it arrives and a 10%
            // size thumbnail first; the title and item count are set on every bind, so stale text
            // from a recycled row is overwritten.
            DrawableRequestBuilder builder = Glide.with(context).load(album.getCoverPhoto());
            builder.placeholder(R.drawable.picture_landscape_24dp);
            builder.thumbnail(0.1f);
            builder.centerCrop();
            builder.crossFade();
            builder.into(holder.icon);
            holder.title.setText(album.getTitle());
            holder.subtitle.setText(album.getNumItems() + " " + context.getString(R.string.drawer_album_items));
        }
        return view;
    }

    public class ViewHolder {
        public ImageView icon;
        public TextView title, subtitle;

        private ViewHolder() {}
    }

    /**
     * A null result leaves the current albums in place. Auto notify is off during clear and addAll
     * so observers see one change, not two, and is turned back on afterwards so later adds notify
     * again.
     */
    public final void updateAlbums(ArrayList<Album> albums) {
        if (albums != null) {
            setNotifyOnChange(false);
            clear();
            addAll(albums);
            notifyDataSetChanged();
            setNotifyOnChange(true);
        }
    }
}
