/*
 * Stateless helpers for views. blurBitmap copies the bitmap and blurs it with two one-dimensional
 * box passes through boxBlur, which shares one scratch buffer. highlightText colours one span of a
 * text. The image helpers all use the ImageView's single colour filter, so whichever is called
 * last decides the look. setImageViewState combines the grey filter with half alpha.
 */
package com.elnorel.android.util;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ImageView;

/**
 * Small view helpers: blurred copies of bitmaps, highlighted text, and the grey or dimmed look of images.
 */
public class UiUtils {

    /** A copy of the bitmap blurred by a box of the given radius (in pixels) run across and then down. */
    public static Bitmap blurBitmap(Bitmap source, int radius) {
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // The copy is returned even when nothing is blurred, so callers always get a new mutable
        // bitmap and never the source.
        if (radius < 1 || w == 0 || h == 0) return bitmap;
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // One scratch buffer serves both the row passes (count w) and the column passes (count h),
        // so it is sized for the longer side.
        int[] row = new int[Math.max(w, h)];
        for (int y = 0; y < h; y++) {
            boxBlur(pixels, y * w, 1, w, radius, row);
        }
        for (int x = 0; x < w; x++) {
            boxBlur(pixels, x, w, h, radius, row);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private static void boxBlur(int[] pixels, int start, int step, int count, int radius, int[] out) {
        for (int i = 0; i < count; i++) {
            int a = 0, r = 0, g = 0, b = 0, n = 0;
            // The window is clipped at the edges. With radius 2 at i = 0, k runs over 0..2 and n
            // is 3, so edge pixels average fewer neighbours instead of reading outside the line.
            for (int k = Math.max(0, i - radius); k <= Math.min(count - 1, i + radius); k++) {
                int p = pixels[start + k * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
                n++;
            }
            // Results go to out and are written back only after the whole line is done, so later
            // windows still read unblurred neighbours.
            out[i] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
        }
        for (int i = 0; i < count; i++) {
            pixels[start + i * step] = out[i];
        }
    }

    /** The text with the last occurrence of the part shown in the given colour. */
    public static SpannableString highlightText(String text, String part, int color) {
        SpannableString spannable = new SpannableString(text);
        int start = text.lastIndexOf(part);
        if (start >= 0) {
            spannable.setSpan(new ForegroundColorSpan(color), start, start + part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /** Darkens the image (a video's preview behind its play button) or takes the darkening off. */
    public static void setDimmed(ImageView imageView, boolean dimmed) {
        // Setting this filter replaces a grey filter from setGrayscale, and clearing it removes
        // either one.
        if (dimmed) {
            imageView.setColorFilter(0x66000000);
        } else {
            imageView.clearColorFilter();
        }
    }

    /** Shows the image in shades of grey, or in its colours again. */
    public static void setGrayscale(ImageView imageView, boolean grayscale) {
        if (grayscale) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            imageView.setColorFilter(new ColorMatrixColorFilter(matrix));
        } else {
            imageView.clearColorFilter();
        }
    }

    /** Greys and fades the image while its item is busy, or gives it its normal look back. */
    public static void setImageViewState(ImageView imageView, boolean busy) {
        // With busy false, this also clears a dim filter that setDimmed may have set, since both
        // share the one filter.
        setGrayscale(imageView, busy);
        imageView.setAlpha(busy ? 0.5f : 1f);
    }
}
