package com.midaza.gl.plugin.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.midaza.gl.cache.TextOption;
import com.midaza.gl.plugin.IBitmapLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlideBitmapLoaderTest {

    // LabelRenderer's icon+text labels and facility icons reach Glide through these two calls.
    private final GlideBitmapLoader loader = new GlideBitmapLoader(RuntimeEnvironment.getApplication());
    private final AtomicReference<Object> result = new AtomicReference<>();
    private final IBitmapLoader.CallBack callBack = new IBitmapLoader.CallBack() {
        @Override
        public void onLoadSuccess(Bitmap bitmap) {
            result.set(bitmap);
        }

        @Override
        public void onLoadError(Exception e) {
            result.set(e);
        }
    };

    // Glide decodes on its own executors and answers on the main looper, which the test thread runs.
    private Bitmap awaitBitmap() throws InterruptedException {
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(String.valueOf(result.get()), result.get() instanceof Bitmap);
        return (Bitmap) result.get();
    }

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    @Test
    public void loadsAnAssetIconAtTheAskedSize() throws Exception {
        loader.loadWithUrl("file:///android_asset/icons/elevator.png", 24, 24, callBack);

        Bitmap bitmap = awaitBitmap();
        assertEquals(24, bitmap.getWidth());
        assertEquals(0xFF43A047, bitmap.getPixel(12, 12));
    }

    @Test
    public void iconTextLabelKeepsTheIconBesideTheText() throws Exception {
        TextOption text = new TextOption("Toilet", Color.TRANSPARENT, Color.BLACK, false, Color.WHITE, 14, 0, null);
        loader.loadIconText(text, "file:///android_asset/icons/toilet.png", true, 32, 32, callBack);

        Bitmap bitmap = awaitBitmap();
        assertTrue(bitmap.getWidth() > 32);
        assertEquals("the icon at the left", 0xFF3F51B5, bitmap.getPixel(16, bitmap.getHeight() / 2));
    }
}
