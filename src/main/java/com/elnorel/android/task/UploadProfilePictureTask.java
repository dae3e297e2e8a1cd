/*
 * Updates the user's profile photo in one of two ways. When facebook is set, it posts
 * {"facebook":"true"} to the user's profile-photo URL. Otherwise it decodes the image at path,
 * compresses it to JPEG, encodes it as base64 and posts it as a multipart form. Both branches save
 * the returned thumbnail to preferences and return "done"; null means a failure or a null path.
 * StringOutputStream is the in-memory sink that collects the base64 text.
 */
package com.elnorel.android.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Base64OutputStream;

import ch.boye.httpclientandroidlib.entity.mime.MultipartEntityBuilder;

import com.elnorel.android.R;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.util.PhotoUtility;
import com.elnorel.android.util.ElnorelAPI;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONObject;

public class UploadProfilePictureTask extends AsyncTask<Void,Void,String>{
    public final boolean facebook;
    public String path;
    public final Context context;

    public UploadProfilePictureTask(boolean facebook, String path, Context context) {
        this.facebook = facebook;
        this.path = path;
        this.context = context;
    }

    @Override
    public String doInBackground(Void... params) {
        try {
            RestRequest rest = new RestRequest(context);
            SharedPreferences pref = ElnorelPref.getPreferences(context);


            if (facebook) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("facebook", "true");

                    // The URL is the users URL, then the stored user id (0 when none), then the
                    // user_profile_photo string resource.
                    String body = rest.post(ElnorelAPI.USERS_URL + pref.getInt("userid_temp", 0)
                            + context.getResources().getString(R.string.user_profile_photo), json,
                            new int[]{HttpURLConnection.HTTP_OK}).getBody();

                    json = new JSONObject(body).getJSONObject("user");

                    pref.edit().putString("user_thumb", json.getString("thumb")).apply();

                    return "done";

                } catch (Exception e) {
                    e.getMessage();
                    e.printStackTrace();
                }
            } else {
                // A null path returns null without making any request.
                if(path == null) return null;

                //convert inputimage to base 64
                StringOutputStream baos = new StringOutputStream();
                // Compressed JPEG bytes pass through the base64 encoder, which writes the encoded
                // text into baos.
                Base64OutputStream b64Stream = new Base64OutputStream(baos, Base64.DEFAULT);

                // The bitmap is decoded with 200 by 200 passed as the sampling arguments, then
                // compressed at JPEG quality 90.
                Bitmap bitmap = PhotoUtility.decodeSampledBitmap(path, 200, 200);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, b64Stream);
                // Closing the base64 stream first flushes its final encoded block into baos;
                // reading baos before this would lose the tail of the data.
                b64Stream.close();
                baos.close();

                // The bitmap is recycled once compression has finished, because only the encoded
                // text is needed from here on.
                bitmap.recycle();
                String base64Image = baos.toString();

                //Set up POST request parameters using MultipartEntityBuilder.
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                // The base64 image goes in the text field "file", alongside "top-x" and "top-y",
                // both set to "0".
                builder.addTextBody("file", base64Image);

                builder.addTextBody("top-x", "0");
                builder.addTextBody("top-y", "0");

                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Connection", "Keep-alive");
                // The content-type header carries a boundary built from the current time in
                // milliseconds.
                headers.put("content-type", "multipart/form-data; boundary=---------------------------" + System.currentTimeMillis());
                rest.addHeaders(headers);

                String body = rest.postEntity(ElnorelAPI.USERS_URL +
                                pref.getInt("userid_temp", 0) + "/photo/", builder.build(),
                        new int[]{HttpURLConnection.HTTP_OK});

                JSONObject json = new JSONObject(body).getJSONObject("user");

                pref.edit().putString("user_thumb", json.getString("thumb")).apply();

                return "done";
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * An OutputStream that appends each written byte to a StringBuilder as one char; this suits
     * base64 output, whose bytes are all ASCII.
     */
    public class StringOutputStream extends OutputStream {

        public StringBuilder buffer;

        public StringOutputStream() {
            this.buffer = new StringBuilder();
        }

        @Override
        public String toString() {
            return buffer.toString();
        }

        @Override
        public void write(int value) {
            // Each int is cast straight to char, so no charset decoding takes place.
            buffer.append((char) value);
        }
    }
}
