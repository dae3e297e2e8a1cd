/*
 * Saves an album's title, code and privacy with a PUT, then copies the code, title and privacy
 * returned by the server into the Album object and rewrites the album's local row through
 * DBCommand.updateAlbumByName. A changed code is also reported to analytics. doInBackground
 * returns a new Object on success and null on any failure; there is no onPostExecute override, so
 * the caller has to inspect the result itself.
 */
package com.elnorel.android.task;

import android.app.Activity;
import android.content.ContentValues;

import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.Album;
import com.elnorel.android.mixpanel.EverSnapMixPanel;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.util.ElnorelAPI;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class UpdateAlbumSettingsTask extends AsyncTask<Void,Void,Object> {
    public final String code;
    public final String title;
    public final Activity activity;
    public final Album.PrivacyAlbum privacy;
    public final Album album;

    public UpdateAlbumSettingsTask(Activity activity, Album album, String title, String code, Album.PrivacyAlbum privacy) {
        this.code = code;
        this.title = title;
        this.activity = activity;
        this.privacy = privacy;
        this.album = album;
    }

    @Override
    public Object doInBackground(Void... params) {
        try {
            RestRequest rest = new RestRequest(this.activity);
            JSONObject json = new JSONObject();
            json.put("title", this.title);
            json.put("code", this.code);
            // Privacy is sent as its numeric code, and askSwitchToFriendsOnlyPrivacy is always
            // false.
            json.put("privacy", this.privacy.getCode());
            json.put("askSwitchToFriendsOnlyPrivacy", false);
            String body = rest.put(ElnorelAPI.ALBUMS_URL + this.album.getAlbumId() + "/", json, HttpURLConnection.HTTP_ACCEPTED);

            // The comparison uses the album's code from before the response is applied, so it
            // detects the user's change.
            if (!this.code.equals(this.album.getCode())) {
                EverSnapMixPanel.trackChangedAlbumcode(activity);
            }

            // The response fields are read at the top level, not under "user". A missing field
            // throws after the earlier setters have run, which can leave the Album partly updated
            // while the local row is not written.
            json = new JSONObject(body);
            this.album.setCode(json.getString("code"));
            this.album.setTitle(json.getString("title"));
            this.album.setPrivacy(Album.PrivacyAlbum.fromCode(json.getInt("privacy")));

            // The values hold every local album setting from the in-memory Album, not only the
            // three sent fields, so the whole row is rewritten from that object.
            ContentValues values = new ContentValues();
            values.put("album_id", this.album.getAlbumId());
            values.put("album_code", this.album.getCode());
            values.put("title", this.album.getTitle());
            values.put("album_hashtags", this.album.getHashtags());
            values.put("album_watermark", this.album.getWatermark());
            values.put("album_autoupload", this.album.getAutoupload());
            values.put("album_autouploadPhotoPerUpload", this.album.getAutouploadPhotoPerUpload());
            values.put("album_autouploadTimer", this.album.getAutouploadTimer());
            values.put("album_uploadConnection", this.album.getUploadConnection());
            values.put("album_uploadConnectionSSID", this.album.getUploadConnectionSSID());
            values.put("album_uploadConnectionPWD", this.album.getUploadConnectionPWD());
            values.put("album_deleteMediaAfterUpload", this.album.isDeleteMediaAfterUpload());
            values.put("privacy", this.album.getPrivacy().getCode());

            DBCommand.updateAlbumByName(this.activity, values);

            // Any non-null object signals success; null signals failure.
            return new Object();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
