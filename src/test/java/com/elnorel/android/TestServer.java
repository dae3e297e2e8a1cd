/*
 * Holds one LocalServer per test JVM, started lazily on the first get, and uses it to create users
 * that the app then treats as signed in. signIn creates the account on the server and writes the
 * same preference keys a sign-in writes, so activities built afterwards find a stored user.
 */
package com.elnorel.android;

import android.content.Context;

import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.server.LocalServer;

/**
 * The local REST server of the tests: started once, on the port that the build reserved and that the app's
 * base address (the system property elnorel.api.base) names.
 */
public final class TestServer {

    /**
     * Shared by every test class in the JVM and never stopped here.
     */
    private static LocalServer server;

    public static synchronized LocalServer get() {
        if (server == null) {
            try {
                server = new LocalServer();
                // The port falls back to 8080 when elnorel.test.port is unset; a failed start is
                // rethrown unchecked, so the test fails at its first call.
                server.start(Integer.parseInt(System.getProperty("elnorel.test.port", "8080")));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** Creates a user on the server and stores its key as a sign-in does; returns the user's id. */
    public static long signIn(Context context, String email, String firstName) {
        String key = get().createUser(email, "secret12", firstName, "Tester");
        // The get() call on the line above guarantees that server is already set here.
        long id = server.getUserId(email);
        // commit writes synchronously, so the values are in place before the next activity is set
        // up; the id is narrowed to int, so a value above Integer.MAX_VALUE would wrap.
        ElnorelPref.getPreferences(context).edit().putString("user_key", key).putString("user_email", email)
                .putInt("userid_temp", (int) id).putString("user_first_name", firstName)
                .putString("user_last_name", "Tester").commit();
        return id;
    }
}
