package com.elnorel.android.util;

import android.util.Patterns;

/**
 * The field checks of the sign-in, sign-up, account and album code forms.
 */
public class TextValidator {

    public static boolean isValidEmail(CharSequence text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }
}
