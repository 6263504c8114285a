/*
 * Creates bitmaps that hold only alpha, one byte per pixel.
 */
package de.fenvorix.shotnote.temp;

import android.graphics.Bitmap;

public class Utils {

    public static Bitmap getTransluscentBitmap(int width, int height) {
        // Non-positive width or height throws IllegalArgumentException.
        return Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
    }
}
