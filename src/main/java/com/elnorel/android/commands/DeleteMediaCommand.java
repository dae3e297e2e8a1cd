/*
 * Deletes a local picture or video on the server and then drops its local row. execute reads the
 * media row and acts only when its sync status is DELETING and the device is connected. It then
 * sends an HTTP DELETE to the photo or video URL built from the media timestamp. Any status code
 * leads to the local row being removed. When no request is built because the type is neither
 * PICTURE nor VIDEO, a delete-attempt counter is raised instead. Each database step opens the
 * shared DBManager database and closes it in a finally block.
 */
package com.elnorel.android.commands;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.elnorel.android.db.DAOMedia;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.DBManager;
import com.elnorel.android.db.models.Media;
import com.elnorel.android.db.models.SyncServiceStatus;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.util.ConnectionUtil;
import com.elnorel.android.util.ElnorelAPI;

/**
 * DeleteMedia
 */
public abstract class DeleteMediaCommand extends Command {

    public final String TAG = DeleteMediaCommand.class.getName();

    public final Context context;

    public DeleteMediaCommand(Context context, long commandId) {
        super(commandId);
        this.context = context;
    }

    @Override
    public long execute(long commandId) {

        final ConnectivityManager cm = ConnectionUtil.getConnectivityManager(context);

        Media media;
        DBManager dbManager = DBManager.getInstance();
        SQLiteDatabase sqlDatabase = dbManager.getDatabase();

        try {
            DAOMedia daoMedia = new DAOMedia(sqlDatabase);
            // If reading the row throws, the row is deleted anyway and media becomes null, so
            // execute skips the network part entirely.
            media = daoMedia.getMedia(commandId);
        } catch (Exception ex) {
            // se l'oggetto non esiste lo si cancella dalla tabella di salvataggio
            try {
                DAOMedia testDaoPhoto = new DAOMedia(sqlDatabase);
                testDaoPhoto.deleteMedia(commandId);
            } catch (Exception ex1) {
                ex1.printStackTrace();
            }
            media = null;
        } finally {
            // The database is released whether the lookup worked or not. It is reopened later only
            // for the counter update.
            dbManager.closeDatabase();
        }

        if (media != null && media.getSyncStatus() == SyncServiceStatus.DELETING
                && ConnectionUtil.isConnected(cm)) {

            RestRequest.HttpResponseRequest response = null;
            try {
                RestRequest request = new RestRequest(context);
                if (media.getGalleryType() == ElementGallery.TypeElementGallery.PICTURE) {
                    response = request.delete(ElnorelAPI.PHOTOS_URL + media.getTimestamp() + "/");
                } else if (media.getGalleryType() == ElementGallery.TypeElementGallery.VIDEO) {
                    response = request.delete(ElnorelAPI.VIDEOS_URL + media.getTimestamp() + "/");
                }
                long id;
                if (response != null) {
                    int statusCode = response.getResponse().getStatusLine().getStatusCode();
                    switch (statusCode) {
                        case 204:
                            // The timestamp becomes the positive result that run() reports as
                            // success.
                            id = media.getTimestamp();
                            break;
                        default:
                            id = -1;
                            // Any status other than 204 also removes the local row, but -1 is
                            // returned so run() reports failure.
                            DBCommand.deleteMedia(context, media.getMediaId());
                            return id;
                    }
                } else {
                    id = -1;
                }

                if (id > 0) {
                    DBCommand.deleteMedia(context, media.getMediaId());
                } else {
                    final ContentValues values = new ContentValues();
                    // The counter is the row's count plus one: a count of 2 writes 3 into
                    // delete_attempt. The row is kept for another try.
                    values.put("delete_attempt",
                            media.getCount() + 1);

                    sqlDatabase = dbManager.getDatabase();
                    try {
                        DAOMedia dao = new DAOMedia(sqlDatabase);
                        dao.updateMedia(values, media.getMediaId());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        dbManager.closeDatabase();
                    }
                    return id;
                }

            } catch (Exception ex) {
                // Request and parsing errors end up here and return -1.
                ex.printStackTrace();
                return -1;
            }
        }
        // Successful deletions and skipped rows end here with 1, which run() treats as successful.
        return 1;
    }
}
