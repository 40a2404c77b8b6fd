/*
 * Draws text described by a TextOption into a new bitmap using TextBitmapBuilder, and can place
 * the loaded image in it as an icon. With no option it returns the source bitmap unchanged, so the
 * base class passes the original resource through. The cache key combines keepSource with the
 * option's string form.
 */
package com.midaza.gl.plugin.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.midaza.gl.cache.TextOption;
import com.midaza.gl.util.TextBitmapBuilder;

public class TextTransformation extends BaseBitmapTransformation {

    private TextOption textOption;
    /**
     * When true, the loaded bitmap is passed to the builder as an icon; when false, only the text
     * is drawn.
     */
    private boolean keepSource = false;

    public TextTransformation(boolean keepSource, TextOption textOption) {
        this.textOption = textOption;
        this.keepSource = keepSource;
    }

    @Override
    protected Bitmap transformBitmap(@NonNull Context context, @NonNull BitmapPool bitmapPool, @NonNull Bitmap sourceBitmap, int iconWidth, int iconHeight) {
        if(textOption != null){
            TextBitmapBuilder builder = new TextBitmapBuilder(textOption.text);
            if(textOption.enableOutLine){
                // The outline width is doubled like the text size, so an outline width of 3
                // becomes 6.
                builder.enableStroke().setStrokeColor(textOption.outLineColor).setStrokeWidth(textOption.outLineWidth * 2.0F);
            }
            // The option's size is scaled by 2, so a textSize of 12 is drawn at 24.
            builder.setTextSize(textOption.textSize * 2.0F);
            builder.setTextColor(textOption.textColor);
            builder.setBackgroundColor(textOption.backGroundColor);
            if(keepSource)
                builder.setIcon(sourceBitmap);
            return builder.build();
        }
        // Returning the same object makes the base class reuse the original resource.
        return sourceBitmap;
    }

    @Override
    public String getCacheKey() {
        // The key depends on TextOption.toString, so that must reflect every field that changes
        // the drawing; no option gives "null".
        return "GlideTextTransitionOptions" + keepSource + this.textOption;
    }
}
