/*
 * Applies a Glide bitmap transformation whose drawing is left to a subclass. transform first
 * rejects bad target sizes, then replaces Target.SIZE_ORIGINAL with the source bitmap's own
 * dimensions. It hands the bitmap and Glide's shared bitmap pool to transformBitmap and wraps the
 * result for Glide. The subclass's getCacheKey string is the only input to the disk cache key.
 */
package com.midaza.gl.plugin.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.util.Util;

import java.security.MessageDigest;

public abstract class BaseBitmapTransformation implements Transformation<Bitmap> {

    protected abstract Bitmap transformBitmap(@NonNull Context context, @NonNull BitmapPool bitmapPool, @NonNull Bitmap bitmap, int iconWidth, int iconHeight);

    public abstract String getCacheKey();

    @Override
    public final Resource<Bitmap> transform(Context context, Resource<Bitmap> resource, int outWidth, int outHeight) {
        // Positive sizes and SIZE_ORIGINAL pass this check; zero or any other negative value
        // throws before the pool or bitmap is touched.
        if (!Util.isValidDimensions(outWidth, outHeight))
            throw new IllegalArgumentException("Cannot apply transformation on iconWidth: " + outWidth + " or iconHeight: " + outHeight + " less than or equal to zero and not Target.SIZE_ORIGINAL");
        BitmapPool bitmapPool = Glide.get(context).getBitmapPool();
        Bitmap bitmap = resource.get();
        // Target.SIZE_ORIGINAL means the source bitmap's own size
        if (outWidth == Target.SIZE_ORIGINAL)
            outWidth = bitmap.getWidth();
        if (outHeight == Target.SIZE_ORIGINAL)
            outHeight = bitmap.getHeight();
        Bitmap result = transformBitmap(context.getApplicationContext(), bitmapPool, bitmap, outWidth, outHeight);
        // If the subclass hands back the input bitmap itself, the original resource is reused
        // instead of being wrapped a second time.
        return bitmap.equals(result) ? resource : BitmapResource.obtain(result, bitmapPool);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Two transformations whose keys are equal produce the same digest and so share disk-cache
        // entries.
        messageDigest.update(getCacheKey().getBytes());
    }
}
