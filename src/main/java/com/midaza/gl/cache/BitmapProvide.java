/*
 * Supplies a bitmap on demand, used as the icon drawn into text bitmaps.
 */
package com.midaza.gl.cache;

import android.graphics.Bitmap;

public interface BitmapProvide {
    Bitmap provideBitmap();
}
