/*
 * Lets a test act on the server as a user other than the phone's, or as the same user. Each
 * instance holds that user's email, API key and id, and every action builds a request body and
 * goes through call. Constructing with an email and a name creates the user on the test server,
 * while signedIn takes the email and key the app stored instead.
 */
package com.elnorel.android.album;

import android.content.Context;
import android.content.SharedPreferences;

import com.elnorel.android.TestServer;
import com.elnorel.android.prefs.ElnorelPref;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** What other users do on the server before a test looks at it: their albums, photos, joins (over its REST API). */
final class ServerSetup {

    final String email;
    /**
     * The API key sent with each request; together with the email it forms the Authorization
     * header.
     */
    final String key;
    /**
     * The server's id for the user, looked up by email once when the instance is made.
     */
    final long id;

    ServerSetup(String email, String firstName) {
        // createUser returns the new user's key, which the private constructor stores.
        this(email, TestServer.get().createUser(email, "secret12", firstName, "Other"), true);
    }

    private ServerSetup(String email, String key, boolean known) {
        this.email = email;
        this.key = key;
        id = TestServer.get().getUserId(email);
    }

    /** The user signed in on the phone, as the server knows it. */
    static ServerSetup signedIn(Context context) {
        SharedPreferences prefs = ElnorelPref.getPreferences(context);
        // Both values come from the app's preferences and are null if the app has not stored them.
        return new ServerSetup(prefs.getString("user_email", null), prefs.getString("user_key", null), true);
    }

    JSONObject album(String title, int privacy) throws Exception {
        // The reply is the created album, from which tests read its id and join code.
        return new JSONObject(call("POST", "albums/", "{\"title\":\"" + title + "\",\"privacy\":" + privacy + "}", null));
    }

    /** An album whose server asks its owner to switch it to friends only. */
    JSONObject albumAskingFriendsOnly(String title) throws Exception {
        return new JSONObject(call("POST", "albums/", "{\"title\":\"" + title + "\",\"privacy\":0,\"askSwitchToFriendsOnlyPrivacy\":true}", null));
    }

    long video(long albumId) throws Exception {
        String reply = call("POST", "videos/", "{\"album\":" + albumId + ",\"url\":\"http://media.photos.example/videos/1/1/1/" + albumId
                + "x\",\"duration\":3}", null);
        return new JSONObject(reply).getLong("id");
    }

    void hide(long photoId) throws Exception {
        call("PUT", "photos/hide/", "{\"photos\":[{\"id\":" + photoId + "}]}", null);
    }

    void like(long photoId) throws Exception {
        call("POST", "likes/", "{\"object\":{\"id\":" + photoId + ",\"type\":1}}", null);
    }

    void comment(long photoId) throws Exception {
        call("POST", "comments/", "{\"objectId\":" + photoId + ",\"type\":1,\"comment\":\"nice\"}", null);
    }

    void delete(long albumId) throws Exception {
        call("DELETE", "albums/" + albumId + "/", null, null);
    }

    long photo(long albumId) throws Exception {
        // The boundary is built from the current nanosecond time, so it is unlikely to appear
        // inside a part.
        String boundary = "----b" + System.nanoTime();
        // Two form parts: the album id, and a one-byte file named p.jpg sent as image/jpeg.
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"albumId\"\r\n\r\n" + albumId + "\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"media\"; filename=\"p.jpg\"\r\nContent-Type: image/jpeg\r\n\r\nx\r\n--" + boundary + "--\r\n";
        String reply = call("POST", "photos/", body, "multipart/form-data; boundary=" + boundary);
        // The new photo's id is nested under photo in the reply.
        return new JSONObject(reply).getJSONObject("photo").getLong("id");
    }

    void join(String code) throws Exception {
        call("POST", "albums/join/", "{\"code\":\"" + code + "\"}", null);
    }

    String call(String method, String path, String body, String type) throws Exception {
        // Every path is relative to the server's API root.
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.get().getBaseUrl() + "api/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "ApiKey " + email + ":" + key);
        if (body != null) {
            c.setDoOutput(true);
            // A body with no type given is sent as JSON; photo is the only caller here that passes
            // a type.
            c.setRequestProperty("Content-Type", type != null ? type : "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        // Statuses of 400 and above are read from the error stream. That stream may be null, and
        // then the body is empty.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) in.transferTo(bytes);
            // Any error status fails the calling test with the status code and the server's reply
            // text.
            if (status >= 400) throw new IllegalStateException(status + " " + bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }
}
