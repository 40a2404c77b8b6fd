/*
 * Tests the Glide-backed bitmap loader. URL loads and icon-with-text loads are decoded through
 * Glide; text loads run on the loader's own load thread and are checked against pause, resume and
 * destroy. The shared callback stores the bitmap or the error in one AtomicReference, and
 * awaitBitmap turns the main looper until it is set, because Glide answers there. The text-load
 * tests count answers with latches instead, and hold the loader's private lock to force one
 * ordering of pause and resume. Glide is torn down after every test.
 */
package com.midaza.gl.plugin.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.midaza.gl.cache.TextOption;
import com.midaza.gl.maps.MapTestHost;
import com.midaza.gl.plugin.IBitmapLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlideBitmapLoaderTest {

    // LabelRenderer's icon+text labels and facility icons reach Glide through these two calls.
    private final GlideBitmapLoader loader = new GlideBitmapLoader(RuntimeEnvironment.getApplication());
    /**
     * Holds whichever callback fired: a Bitmap on success or the Exception on error.
     */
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
        // Up to 1000 rounds of 10 ms, about ten seconds; if an error came instead, the assert
        // message prints it.
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(String.valueOf(result.get()), result.get() instanceof Bitmap);
        return (Bitmap) result.get();
    }

    @After
    public void tearDown() {
        // Glide keeps one process-wide instance; tearing it down keeps one test's state out of the
        // next.
        Glide.tearDown();
    }

    @Test
    public void loadsAnAssetIconAtTheAskedSize() throws Exception {
        loader.loadWithUrl("file:///android_asset/icons/elevator.png", 24, 24, callBack);

        Bitmap bitmap = awaitBitmap();
        assertEquals(24, bitmap.getWidth());
        // The centre pixel of the 24 x 24 result, at (12,12).
        assertEquals(0xFF43A047, bitmap.getPixel(12, 12));
    }

    @Test
    public void iconTextLabelKeepsTheIconBesideTheText() throws Exception {
        TextOption text = new TextOption("Toilet", Color.TRANSPARENT, Color.BLACK, false, Color.WHITE, 14, 0, null);
        loader.loadIconText(text, "file:///android_asset/icons/toilet.png", true, 32, 32, callBack);

        Bitmap bitmap = awaitBitmap();
        // Wider than the 32 px icon, so the text was laid out beside it.
        assertTrue(bitmap.getWidth() > 32);
        // x = 16 is the middle of a 32 px icon drawn first.
        assertEquals("the icon at the left", 0xFF3F51B5, bitmap.getPixel(16, bitmap.getHeight() / 2));
    }

    @Test
    public void iconTextWithoutATextOptionIsTheIconAlone() throws Exception {
        loader.loadIconText(null, "file:///android_asset/icons/toilet.png", true, 32, 32, callBack);

        Bitmap bitmap = awaitBitmap();
        // With no text option, the middle of the result is the middle of the icon.
        assertEquals(0xFF3F51B5, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
    }

    /** Answers text loads on the load thread, counting them down and noting the thread. */
    private static class TextAnswers implements IBitmapLoader.CallBack {
        final CountDownLatch answered;
        /**
         * volatile because the load thread writes it and the test thread reads it.
         */
        volatile Thread thread;

        TextAnswers(int count) {
            answered = new CountDownLatch(count);
        }

        @Override
        public void onLoadSuccess(Bitmap bitmap) {
            // Records the calling thread, so the tests can watch the load thread's state or join
            // it.
            thread = Thread.currentThread();
            answered.countDown();
        }

        @Override
        public void onLoadError(Exception e) {
        }
    }

    @Test
    public void aResumeJustBeforeThePausedTextLoadWaitsStillLetsItAnswer() throws Exception {
        TextOption text = new TextOption("Toilet", Color.BLACK, 14);
        final TextAnswers answers = new TextAnswers(2);
        loader.loadWithText(text, answers);
        // The first load answers while the loader runs, which also sets answers.thread for the
        // state check below.
        MapTestHost.waitFor("the first answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answers.answered.getCount() == 1;
            }
        });

        loader.onPause();
        // holding the loader's lock stops the load thread between its look at the pause and its
        // wait, where the resume then comes
        synchronized (MapTestHost.field(loader, "lock")) {
            loader.loadWithText(text, answers);
            MapTestHost.waitFor("the load thread at the lock", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // BLOCKED means waiting to enter a monitor, here the loader's lock, which
                    // tells it apart from a thread sitting in wait().
                    return answers.thread.getState() == Thread.State.BLOCKED;
                }
            });
            // The resume comes while the load thread is stopped at the lock; leaving this block
            // lets it go on, and the load must still answer.
            loader.onResume();
        }

        // A five-second bound, so a load left waiting fails the test instead of hanging it.
        assertTrue("the resumed load answered", answers.answered.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void onDestroyEndsTheLoadThreadAndDropsTheQueuedTextLoads() throws Exception {
        final CountDownLatch inFirst = new CountDownLatch(1);
        final CountDownLatch leaveFirst = new CountDownLatch(1);
        final AtomicReference<Throwable> crash = new AtomicReference<>();
        final TextAnswers first = new TextAnswers(1) {
            @Override
            public void onLoadSuccess(Bitmap bitmap) {
                super.onLoadSuccess(bitmap);
                // Installed on the load thread itself, so an exception it throws after this
                // callback is kept for the assert below.
                Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crash.set(e));
                inFirst.countDown();
                try {
                    // Holds the load thread inside the first callback while the test destroys the
                    // loader.
                    leaveFirst.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        };
        TextAnswers queued = new TextAnswers(1);
        TextOption text = new TextOption("Toilet", Color.BLACK, 14);
        loader.loadWithText(text, first);
        // Queued behind the first load, which is still running when onDestroy is called.
        loader.loadWithText(text, queued);
        assertTrue(inFirst.await(5, TimeUnit.SECONDS));

        loader.onDestroy();
        // The first callback is released only after onDestroy, so the thread meets the destroy
        // when it goes back to its queue.
        leaveFirst.countDown();

        // The thread recorded in the first callback is joined, with a five-second bound.
        first.thread.join(5000);
        assertFalse("the load thread ended", first.thread.isAlive());
        assertNull(crash.get());
        // The count is still 1, so the queued load never answered.
        assertEquals(1, queued.answered.getCount());
    }
}
