/*
 * Maps a font index to a Roboto asset file and loads it as a Typeface.
 */
package com.elnorel.android.util;

import android.content.Context;
import android.graphics.Typeface;

public class FontsUtil {

    public static Typeface getTypeface(int fontIndex, Context context) {
        String fontName = "roboto-thin.ttf";

        // Index 0 and any unknown index both use roboto-thin.ttf. Index 1 uses Roboto-Light.ttf
        // and index 2 uses Roboto-Medium.ttf.
        switch (fontIndex) {
            case 0: {
                fontName = "roboto-thin.ttf";
                break;
            }
            case 1: {
                fontName = "Roboto-Light.ttf";
                break;
            }
            case 2: {
                fontName = "Roboto-Medium.ttf";
                break;
            }
            default: {
                break;
            }
        }

        // A new Typeface is created from assets on every call.
        return Typeface.createFromAsset(context.getAssets(), fontName);
    }

}
