/*
 * Holds the constant permission list, currently just "email", passed to Facebook login.
 */
package com.elnorel.android.prefs;

public interface FacebookPref {
    /**
     * Interface fields are implicitly public static final, but the array's elements can still be
     * reassigned.
     */
    String[] permissions = new String[]{"email"};

}
