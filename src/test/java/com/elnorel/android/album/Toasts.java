/*
 * Reads the newest toast's text for the album tests' checks. It takes the text from the custom
 * view's R.id.text when there is one, otherwise Robolectric's recorded text, and returns null when
 * no toast has been shown.
 */
package com.elnorel.android.album;

import android.widget.TextView;
import android.widget.Toast;

import com.elnorel.android.R;

import org.robolectric.shadows.ShadowToast;

/** The text of the latest toast; the app's toasts are custom views (CustomToastUtil) with the text in R.id.text. */
final class Toasts {

    static String latest() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) return null;
        if (toast.getView() != null && toast.getView().findViewById(R.id.text) != null) {
            return ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }
}
