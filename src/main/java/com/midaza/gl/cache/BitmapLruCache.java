/*
 * Caches bitmaps by BitmapKey, building a missing one on demand and recycling any that leaves. On
 * a miss LruCache.get calls create, which uses loadBitmap to decode a file, asset or resource or
 * to draw text. As sizeOf is not overridden, each entry counts as 1, so maxSize is a bitmap count,
 * not bytes.
 */
package com.midaza.gl.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.midaza.gl.util.BitmapLoader;
import com.midaza.gl.util.TextBitmapBuilder;

public class BitmapLruCache extends LruCache<BitmapKey, Bitmap> {

    private Context context;

    public BitmapLruCache(Context context,int maxSize) {
        super(maxSize);
        this.context = context;
    }

    /**
     * Text size and outline width are doubled, e.g. a textSize of 12 is drawn at 24. The icon is
     * requested from iconProvide on each build.
     */
    private Bitmap createTextBitmap(TextOption textOption){
        if(textOption == null){
            return null;
        }

        TextBitmapBuilder builder = new TextBitmapBuilder(textOption.text);
        if(textOption.enableOutLine) {
            builder
                    .enableStroke()
                    .setStrokeColor(textOption.outLineColor)
                    .setStrokeWidth(textOption.outLineWidth * 2);
        }

        builder.setTextSize(textOption.textSize * 2);
        builder.setTextColor(textOption.textColor);
        builder.setBackgroundColor(textOption.backGroundColor);

        if(textOption.iconProvide != null){
            builder.setIcon(textOption.iconProvide.provideBitmap());
        }

        return builder.build();
    }

    /**
     * Yields null for a null key or a failed load; LruCache.get then returns null and stores
     * nothing.
     */
    protected Bitmap loadBitmap(BitmapKey key){
        Bitmap bitmap = null;
        if(key != null) {
            switch (key.type) {
                case FILE:{
                    bitmap = BitmapLoader.loadFromFile(key.path);
                }break;
                case TEXT:{
                   bitmap = createTextBitmap(key.getTextOption());
                }break;
                case ASSETS:{
                    bitmap = BitmapLoader.loadFromAssets(context,key.path);
                }break;
                case RESOURCE:{
                    bitmap = BitmapFactory.decodeResource(context.getResources(),key.resId);
                }break;
            }
        }
        return bitmap;
    }

    /**
     * Recycles the old bitmap on eviction, removal or replacement by put, so no caller may keep
     * drawing it afterwards.
     */
    protected void releaseEntry(boolean evicted, BitmapKey key, Bitmap oldValue, Bitmap newValue) {
        super.entryRemoved(evicted,key,oldValue,newValue);
        oldValue.recycle();
    }

    //  ==============================================================================================
    //  super methods

    @Override
    protected Bitmap create(BitmapKey key) {
        return loadBitmap(key);
    }

    @Override
    protected void entryRemoved(boolean evicted, BitmapKey key, Bitmap oldValue, Bitmap newValue) {
        releaseEntry(evicted,key,oldValue,newValue);
    }

}
