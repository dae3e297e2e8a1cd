/*
 * Sends one HTTP call to the test server's api/ path with an ApiKey header built from the email
 * and key, writing an optional JSON body, and returns the response body as a string.
 */
package com.elnorel.android.profile;

import com.elnorel.android.TestServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/** What another user does on the local server (not through this phone's app): one authenticated JSON call. */
final class Api {

    static String call(String email, String key, String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(TestServer.get().getBaseUrl() + "api/" + path).openConnection();
        connection.setRequestMethod(method);
        // The header joins email and key with a colon; the login call passes an empty key.
        connection.setRequestProperty("Authorization", "ApiKey " + email + ":" + key);
        // A null body sends no output and no Content-Type, as the GET calls need.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status of 300 or more throws with method, path and code, so a refused call fails the
        // calling test.
        if (connection.getResponseCode() >= 300) throw new IllegalStateException(method + " " + path + ": " + connection.getResponseCode());
        // The \A delimiter makes the whole stream one token; an empty response returns an empty
        // string.
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return in.hasNext() ? in.next() : "";
        }
    }
}
