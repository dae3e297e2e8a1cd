/*
 * Title-less dialog asking whether to change an album's privacy, decorated with one of three
 * animated images chosen at random. setAlbum must be called before either button is clicked. Yes
 * starts an UpdateAlbumSettingsTask with FriendsOnly privacy; No starts one with the album's
 * current privacy. Both keep the title and code and then dismiss the dialog. imgAlbum is set by
 * the ButterKnife bind call in onCreateView.
 */
package com.elnorel.android.frags.dialogfragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.elnorel.android.R;
import com.elnorel.android.db.models.Album;
import com.elnorel.android.task.UpdateAlbumSettingsTask;

import java.util.Random;

public class DialogFragmentChangeAlbumPrivacy extends DialogFragment {

    public ImageView imgAlbum;

    public Random r;

    public Album album;

    public void setAlbum(Album mAlbum) {
        album = mAlbum;
    }

    public DialogFragmentChangeAlbumPrivacy() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A window feature has to be requested before the content is added, so this comes before
        // inflation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View viewRoot = inflater.inflate(R.layout.fragment_change_album_privacy, container, false);
        ButterKnife.bind(this, viewRoot);
        r = new Random();

        // nextInt(3) yields 0, 1 or 2, so one case below always overrides the default.
        Integer randomNumber = r.nextInt(3);

        String gif = "http://i.giphy.com/mOeMCb0x3yZr2.gif";

        switch(randomNumber)
        {
            case 0:
            {
                gif = "http://i.giphy.com/mOeMCb0x3yZr2.gif";
                break;
            }
            case 1:
            {
                gif = "http://i.giphy.com/1hEsENiw3V4Hu.gif";
                break;
            }
            case 2:
            {
                gif = "http://i.giphy.com/xTiU1GZGEKyrp2dZ2U.gif";
                break;
            }
        }

        // Loads through Glide into imgAlbum, which bind has just set, and skips the memory cache
        // for this image.
        DrawableRequestBuilder<String> request = Glide
                .with(this)
                .load(gif);
        request.thumbnail(0.1f);
        request.thumbnail(0.5f);
        request.crossFade();
        request.centerCrop();
        request.skipMemoryCache(true);
        request.into(imgAlbum);

        return viewRoot;
    }

    public void onYesClicked()
    {
        new UpdateAlbumSettingsTask(getActivity(), album, album.getTitle(), album.getCode(), Album.PrivacyAlbum.FriendsOnly).execute();
        dismiss();
    }

    public void onNoClicked()
    {
        // Re-sends the album's existing privacy along with its current title and code.
        new UpdateAlbumSettingsTask(getActivity(), album, album.getTitle(), album.getCode(), album.getPrivacy()).execute();
        dismiss();
    }
}
