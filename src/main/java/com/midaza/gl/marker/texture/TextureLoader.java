/*
 * Turns bitmap loads from an IBitmapLoader into BitmapTextures. Each success is posted to the GL
 * thread with runOnGlThread before create runs, because creating the texture makes GL calls.
 * Errors are passed to the callback directly on whatever thread the loader reports them.
 * loadIconBitmap picks a URL icon, a combined icon and text bitmap, or text alone, and falls back
 * to text alone when the combined load fails or the icon size is not positive.
 */
package com.midaza.gl.marker.texture;

import android.content.Context;
import android.graphics.Bitmap;

import com.midaza.gl.GLContext;
import com.midaza.gl.cache.TextOption;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.plugin.IBitmapLoader;

public final class TextureLoader {

    private IBitmapLoader loader;

    public TextureLoader(final Context context, IBitmapLoader loader) {
        this.loader = loader;
    }

    /**
     * onTextureReady runs on the GL thread and may receive a texture in the ERROR state if the
     * bitmap was null or recycled.
     */
    public interface TextureCallback {
        void onTextureReady(final AbstractTexture textureFrame);

        void onTextureError(Throwable error);
    }

    /**
     * Text bitmaps are drawn at scale 0.5, so they appear at half their pixel size.
     */
    public void loadTextBitmap(final GLContext context, final Coordinate coordinate, final TextOption textOption,
            final TextureCallback callback, final float anchorX, final float anchorY) {
        loader.loadWithText(textOption, new IBitmapLoader.CallBack() {
            @Override
            public void onLoadSuccess(final Bitmap bitmap) {
                context.runOnGlThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onTextureReady(BitmapTexture.create(context, coordinate, bitmap, 0.5f,anchorX,anchorY));
                    }
                });
            }

            @Override
            public void onLoadError(Exception e) {
                callback.onTextureError(e);
            }
        });
    }

    public void loadIconBitmap(final GLContext context, final Coordinate coordinate, final String path,
            final int iconWidth, final int iconHeight, boolean needText, final TextOption textOption,
            final TextureCallback callback, final float anchorX, final float anchorY) {
        // Without text a positive size is required; for example, 0 by 32 reports an
        // IllegalArgumentException and the loader is never called.
        if (textOption == null) {
            if (iconWidth > 0 && iconHeight > 0) {
                loadUrlBitmap(context, path, iconWidth, iconHeight, coordinate, callback,anchorX,anchorY);
            } else {
                callback.onTextureError(new IllegalArgumentException("icon width or height is less than zero."));
            }
        } else {
            if (iconWidth > 0 && iconHeight > 0) {
                // Requested at twice the size, then drawn at scale 0.5 below, so the on-screen
                // size matches iconWidth by iconHeight.
                loader.loadIconText(textOption, path, needText, (int) (iconWidth * 2.0F),
                        (int) (iconHeight * 2.0F), new IBitmapLoader.CallBack() {
                            @Override
                            public void onLoadSuccess(final Bitmap bitmap) {

                                context.runOnGlThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        callback.onTextureReady(BitmapTexture.create(context, coordinate, bitmap, 0.5f,anchorX,anchorY));
                                    }
                                });

                            }

                            @Override
                            public void onLoadError(Exception e) {
                                // The icon error is dropped and text alone is tried, so the caller
                                // gets a text texture instead of an error.
                                loadTextBitmap(context, coordinate, textOption, callback,anchorX,anchorY);
                            }
                        });
            } else {
                // Text is present but the icon size is not positive, so only the text is loaded.
                loadTextBitmap(context, coordinate, textOption, callback,anchorX,anchorY);
            }
        }
    }

    /**
     * URL icons are drawn at scale 1.0, keeping the decoded pixel size.
     */
    public void loadUrlBitmap(final GLContext context, final String path, final int iconWidth,
                              final int iconHeight, final Coordinate coordinate, final TextureCallback callback, final float anchorX, final float anchorY) {
        loader.loadWithUrl(path, iconWidth, iconHeight, new IBitmapLoader.CallBack() {
            @Override
            public void onLoadSuccess(final Bitmap bitmap) {
                context.runOnGlThread(new Runnable() {
                    @Override
                    public void run() {

                        callback.onTextureReady(BitmapTexture.create(context, coordinate, bitmap, 1.0f,anchorX,anchorY));
                    }
                });
            }

            @Override
            public void onLoadError(Exception e) {
                callback.onTextureError(e);
            }
        });
    }
}
