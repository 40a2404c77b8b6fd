/*
 * Decodes bitmaps from app assets or a file path, and reports failure as null instead of throwing.
 */
package com.midaza.gl.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BitmapLoader {

    public static Bitmap loadFromAssets(Context context, String assetsPath) {
        Bitmap bitmap = null;


        AssetManager am = context.getResources().getAssets();
        try {
            // An IOException from open or close is swallowed and yields null; decodeStream itself
            // returns null for data it cannot decode.
            InputStream is = am.open(assetsPath);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            // Intentionally left empty.
        }
        return bitmap;
    }

    public static Bitmap loadFromFile(String filePath) {
        Bitmap bitmap = null;
        // A null path or a file that does not exist returns null before any decoding.
        if (filePath == null) {
            return null;
        }

        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }

        bitmap = BitmapFactory.decodeFile(filePath);
        return bitmap;
    }

}
