/*
 * Uploads a Bitmap as a GLES 2.0 2D texture and returns its name. It returns 0 when the bitmap is
 * null or recycled, or when no name could be generated. The GL calls act on the current context,
 * so callers need one bound on this thread. Of the shorter overloads, the first recycles the
 * bitmap and the second recycles it as asked; both clamp at the edges.
 */
package com.midaza.gl.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import static android.opengl.GLES20.*;

public class TextureUtils {
    public static int createTexture(Bitmap bitmap){
        return createTexture(bitmap,false,true);
    }

    public static int createTexture(Bitmap bitmap,boolean recycle){
        return createTexture(bitmap,false,recycle);
    }

    public static int createTexture(Bitmap bitmap,boolean repeat,boolean recycle){
        int textureId = 0;
        if(bitmap == null || bitmap.isRecycled()){
            return textureId;
        }
        int textureIds[] = new int[1];
        glGenTextures(1,textureIds,0);
        if(textureIds[0] == 0){
            return textureId;
        }
        // Bound only for setup and unbound at the end, so later texture calls elsewhere do not
        // alter this texture.
        glBindTexture(GL_TEXTURE_2D,textureIds[0]);
        // In GLES 2.0, mipmaps and GL_REPEAT both need power-of-two sizes. A power-of-two bitmap
        // gets a mipmapped minification filter, so glGenerateMipmap below is required or sampling
        // is incomplete; any other size gets plain linear filtering and no mipmaps.
        final boolean powerOfTwo = (bitmap.getWidth() & (bitmap.getWidth() - 1)) == 0
                && (bitmap.getHeight() & (bitmap.getHeight() - 1)) == 0;
        // For example, a width of 256 gives 256 & 255 = 0, a power of two, while 300 gives 300 &
        // 299 = 296 and so gets plain linear filtering.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, powerOfTwo ? GL_LINEAR_MIPMAP_LINEAR : GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);

        if(repeat){
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT);
        } else {
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        }

        // The pixels are copied into GL here, which is why the bitmap may be recycled before
        // mipmaps are built from the uploaded level.
        GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0);

        if(recycle){
            bitmap.recycle();
        }

        if(powerOfTwo){
            glGenerateMipmap(GL_TEXTURE_2D);
        }

        glBindTexture(GL_TEXTURE_2D, 0);

        textureId = textureIds[0];
        return textureId;
    }

    public static Bitmap loadBitmapResource(Context context, int resourceId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled lets the decoder scale the image to the screen density.
        options.inScaled = true;
        return BitmapFactory.decodeResource(context.getResources(), resourceId, options);
    }
}
