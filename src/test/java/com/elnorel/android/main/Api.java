/*
 * Acts as a user of the local test server while a test runs: each Api holds an email and an API
 * key, and call() sends REST requests signed with them, with createAlbum and befriend as
 * shortcuts. A user comes either from the public constructor, which registers a new account, or
 * from signIn, which signs the app in and reuses the key the app saved.
 */
package com.elnorel.android.main;

import android.content.Context;

import com.elnorel.android.TestServer;
import com.elnorel.android.prefs.ElnorelPref;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** What other users do on the local server while a test runs: REST calls as the user given. */
final class Api {

    /**
     * key is the API key sent with email in every request's Authorization header.
     */
    final String email, key;

    /** A new user on the server. */
    Api(String email, String firstName) {
        this.email = email;
        // createUser returns the new user's API key; every such user gets the same password.
        this.key = TestServer.get().createUser(email, "secret12", firstName, "Other");
    }

    /**
     * Wraps an existing email and key without creating a user; the third parameter keeps this
     * signature apart from Api(String, String).
     */
    private Api(String email, String key, boolean existing) {
        this.email = email;
        this.key = key;
    }

    /** Signs the app's user in (TestServer.signIn) and returns the same user for calls of its own. */
    static Api signIn(Context context, String email, String firstName) {
        TestServer.signIn(context, email, firstName);
        // Takes the key the app stored under user_key at sign-in, or "" if none was stored.
        return new Api(email, ElnorelPref.getPreferences(context).getString("user_key", ""), true);
    }

    long id() {
        // Asks the server for the id by email on every call.
        return TestServer.get().getUserId(email);
    }

    JSONObject call(String method, String path, String body) throws Exception {
        // The path is relative to the server's "api/" prefix, so callers write it without a
        // leading slash.
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.get().getBaseUrl() + "api/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "ApiKey " + email + ":" + key);
        // With a null body no output stream is opened and no content type is sent.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // An error reply is read from the error stream, which can be null, hence the null check.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            if (in != null) in.transferTo(bytes);
        }
        // Any status of 400 or above throws with the status and reply body, so the test fails at
        // the call that went wrong.
        if (status >= 400) throw new IllegalStateException(method + " " + path + ": " + status + " " + bytes);
        // An empty reply becomes an empty object; any reply that is not a JSON object fails to
        // parse here.
        return bytes.size() == 0 ? new JSONObject() : new JSONObject(bytes.toString("UTF-8"));
    }

    /** Creates an album open to all (privacy 0) and returns it. */
    JSONObject createAlbum(String title) throws Exception {
        return call("POST", "albums/", new JSONObject().put("title", title).put("privacy", 0).toString());
    }

    void befriend(long userId) throws Exception {
        // The body is a JSON array holding the one user id.
        call("POST", "friends/add/", "[" + userId + "]");
    }
}
