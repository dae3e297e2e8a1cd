/*
 * Static checks of form fields. Email and phone use the platform's Patterns and give false for
 * null. The String checks either match the whole text against a regular expression or compare its
 * length with the code limits.
 */
package com.elnorel.android.util;

import android.util.Patterns;

/**
 * The field checks of the sign-in, sign-up, account and album code forms.
 */
public class TextValidator {

    public static final int MIN_CODE_LENGTH = 10;
    public static final int MAX_CODE_LENGTH = 18;

    public static boolean isValidEmail(CharSequence text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    public static boolean isValidPhoneNumber(CharSequence text) {
        return text != null && Patterns.PHONE.matcher(text).matches();
    }

    public static boolean hasNoSpaces(String text) {
        return !text.matches(".*\\s.*");
    }

    /** Only letters, digits and underscores of plain ASCII. */
    public static boolean isPlainText(String text) {
        // The star lets the empty string pass, while isAlphanumeric needs at least one character
        // and refuses the underscore.
        return text.matches("[A-Za-z0-9_]*");
    }

    public static boolean isLengthWithinLimit(String text) {
        return isWithinMaxLength(text);
    }

    public static boolean isAlphanumeric(String text) {
        return text.matches("[A-Za-z0-9]+");
    }

    public static boolean hasMinimumLength(String text) {
        return text.length() >= MIN_CODE_LENGTH;
    }

    public static boolean isWithinMaxLength(String text) {
        return text.length() <= MAX_CODE_LENGTH;
    }
}
