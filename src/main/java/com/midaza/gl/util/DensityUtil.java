/*
 * Converts dp to pixels using the display density and decodes Base64 text into a bitmap;
 * decodeBitmap only delegates.
 */
package com.midaza.gl.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * Pixel conversion and the decoding of images stored as Base64 PNG.
 */
public class DensityUtil {

    private DensityUtil() {
    }

    public static int dp2px(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel for positive values, so 1.5 dp
        // at density 3 gives 4.5 + 0.5, which is 5.
        return (int) (dp * scale + 0.5f);
    }

    public static Bitmap base64ToBitmap(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static Bitmap decodeBitmap(String base64) {
        return base64ToBitmap(base64);
    }
}
