/*
 * Splits packed ARGB colours into 0–1 float channels for GL and parses colour strings with a
 * fallback.
 */
package com.midaza.gl.util;

import android.graphics.Color;
import android.support.annotation.ColorInt;

import java.util.Random;

public final class ColorUtils {

    public static float red(@ColorInt int color) {
        // Each channel byte is divided by 255, so 0x80 gives about 0.502.
        return Color.red(color) / 255f;
    }
    public static float green(@ColorInt int color) {
        return Color.green(color)/ 255f;
    }
    public static float blue(@ColorInt int color) {
        return Color.blue(color)/ 255f;
    }
    public static float alpha(@ColorInt int color) {
        return Color.alpha(color)/ 255f;
    }

    private static Random random = new Random();

    public static int parseColor(String colorStr, int defaultColor) {
        try {
            // Any exception from Color.parseColor, such as for a null or unknown string, leaves
            // the fallback to be returned.
            defaultColor = Color.parseColor(colorStr);
        } catch (Exception e) {
        }
        return defaultColor;
    }

}
