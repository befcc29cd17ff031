/*
 * Two-pass decode: the first pass reads only the bounds, and the second decodes pixels at a
 * power-of-two sample size.
 */
package com.umeng.fb.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapDecoder {

    /** Decodes the image file, halving its size until it is no wider than maxWidth. */
    public static Bitmap decode(String path, int maxWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // For example, a width of 1000 with maxWidth 300 gives 1000, 500, then 250, stopping at a
        // sample size of 4; a maxWidth of 0 or less decodes at full size.
        while (maxWidth > 0 && options.outWidth / sampleSize > maxWidth) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
