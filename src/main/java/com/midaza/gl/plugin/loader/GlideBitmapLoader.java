/*
 * Loads bitmaps for the renderer through Glide and hands each result to an IBitmapLoader.CallBack.
 * Path, resource, URL and icon-text loads are posted to the main thread, where a Glide request is
 * started into a SimpleTarget that forwards success or failure to the callback. Text loads run
 * instead on the background loadThread: they read the BitmapLruCache and, while paused, block on
 * lock until onResume clears paused and notifies. onPause and onResume also pause and resume
 * Glide's requests, and onDestroy quits loadThread, drops pending main-thread work and nulls the
 * cache.
 */
package com.midaza.gl.plugin.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.midaza.gl.cache.BitmapKey;
import com.midaza.gl.cache.BitmapLruCache;
import com.midaza.gl.cache.TextOption;
import com.midaza.gl.plugin.IBitmapLoader;
import com.midaza.gl.plugin.transform.TextTransformation;

import java.util.concurrent.atomic.AtomicBoolean;

public class GlideBitmapLoader implements IBitmapLoader {
    private final Context context;
    private RequestManager requestManager;
    /**
     * Every Glide request is started from a task posted here, because Glide's into() must run on
     * the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs loadWithText tasks one at a time on loadThread, so a task blocked waiting for resume
     * holds up every text load queued behind it.
     */
    private final Handler loadHandler;
    /**
     * Read only by loadWithText tasks and emptied by cancelAll; onDestroy sets it to null.
     */
    private BitmapLruCache cache;
    private final HandlerThread loadThread;
    /**
     * Monitor shared by the wait in loadWithText and the notifyAll in onResume.
     */
    private final Object lock = new Object();
    /**
     * Set by onPause and cleared by onResume; text-load callbacks are held back while it is true.
     */
    private final AtomicBoolean paused = new AtomicBoolean(false);

    public GlideBitmapLoader(Context context) {
        this.context = context;
        cache = new BitmapLruCache(context, 3000);
        // An application-context RequestManager is not tied to any Activity lifecycle, so its
        // requests are paused and resumed only through onPause and onResume.
        requestManager = Glide.with(context.getApplicationContext());
        // Started here and quit by onDestroy.
        loadThread = new HandlerThread("asyncLoadThread");
        loadThread.start();
        // getLooper waits for the started thread's Looper, which is why start() must come first.
        loadHandler = new Handler(loadThread.getLooper());
    }

    /**
     * Because the Glide request starts inside the posted task, the callback never fires inside the
     * load call itself, even when that call is made on the main thread.
     */
    private void postToMain(Runnable r) {
        mainHandler.post(r);
    }

    @Override
    public void cancelAll() {
        // Removes only work not yet started: posted Glide starts and queued text loads are dropped
        // and their callbacks never fire, while requests Glide already began still complete. The
        // text cache is emptied as well.
        mainHandler.removeCallbacksAndMessages(null);
        cache.evictAll();
        loadHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void loadIconText(final TextOption textOption,final String path, final boolean isFromAsset, final int bitmapWidth, final int bitmapHeight, final IBitmapLoader.CallBack c) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                // The image at path is decoded at bitmapWidth by bitmapHeight and passed through a
                // TextTransformation built from isFromAsset and textOption before it reaches the
                // callback.
                requestManager
                        .asBitmap()
                        .load(path)
                        .apply(RequestOptions.bitmapTransform(new TextTransformation(isFromAsset, textOption)))
                        .into(new SimpleTarget<Bitmap>(bitmapWidth,bitmapHeight) {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                onBitmapReady(resource,transition);
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                // Glide's error drawable is discarded; the callback gets an
                                // IllegalArgumentException naming the path.
                                c.onLoadError(new IllegalArgumentException("Glide load error:"+path));
                            }

                            public void onBitmapReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                c.onLoadSuccess(bitmap);
                            }
                        });
            }
        });
    }


    @Override
    public void loadIconTextFromFile(final TextOption textOption,final String path, final boolean isFromAsset, int bitmapWidth, int bitmapHeight, IBitmapLoader.CallBack c){
        // Takes exactly the same Glide path as loadIconText; no separate file cache is consulted
        // here.
        loadIconText(textOption,path,isFromAsset,bitmapWidth,bitmapHeight,c);
    }

    @Override
    public void loadWithPath(final String path, final IBitmapLoader.CallBack c) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                // With no size given, SimpleTarget requests the image at its original size.
                requestManager.asBitmap().load(path)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                onBitmapReady(resource,transition);
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                c.onLoadError(new IllegalArgumentException("Glide load error:"+path));
                            }

                            public void onBitmapReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                c.onLoadSuccess(bitmap);
                            }
                        });
            }
        });
    }


    @Override
    public void loadWithResource(final int id, final IBitmapLoader.CallBack c) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                requestManager.asBitmap().load(id)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                c.onLoadError(new IllegalArgumentException("Glide load error:"+id));
                            }

                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                onBitmapReady(resource,transition);
                            }

                            public void onBitmapReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                c.onLoadSuccess(bitmap);
                            }
                        });
            }
        });
    }

    @Override
    public void loadWithText(final TextOption textOption,final CallBack c) {
        loadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Whatever cache.get returns for this text option is passed to onLoadSuccess as
                // is; this method never calls onLoadError.
                Bitmap bitmap = cache.get(new BitmapKey(textOption.text, BitmapKey.SourceType.TEXT, null,textOption));
                // The flag is read again under lock, so an onResume between the two reads ends the
                // wait at once instead of leaving it for a later notify.
                if (paused.get()) {
                    //暂停时在加载线程中等待恢复后再回调。
                    synchronized (lock) {
                        try {
                            while (paused.get()) {
                                lock.wait();
                            }
                        } catch (InterruptedException e) {
                            // An interrupt ends the wait early, so the callback can fire while the
                            // loader is still paused.
                            e.printStackTrace();
                        }
                        // The callback runs on loadThread while lock is held, so an onResume on
                        // another thread blocks until the callback returns.
                        c.onLoadSuccess(bitmap);
                    }
                } else {
                    c.onLoadSuccess(bitmap);
                }
            }
        });
    }


    @Override
    public void loadWithUrl(final String url, final int width, final int  height, final CallBack c) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                // Decoding prefers ARGB_8888, and the target asks for a bitmap of width by height.
                requestManager.asBitmap().apply(RequestOptions.formatOf(DecodeFormat.PREFER_ARGB_8888)).load(url)
                        .into(new SimpleTarget<Bitmap>(width,height) {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                onBitmapReady(resource,transition);
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                c.onLoadError(new IllegalArgumentException("Glide load error:"+url));
                            }

                            public void onBitmapReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                c.onLoadSuccess(bitmap);
                            }
                        });
            }
        });
    }

    @Override
    public void onDestroy() {
        // Quitting the load thread drops the loadWithText tasks still queued, which would
        // otherwise run on the null cache.
        loadThread.quit();
        cache = null;
        mainHandler.removeCallbacksAndMessages(null);
        // Glide's clearMemory must run on the main thread, so onDestroy has to be called there.
        Glide.get(context).clearMemory();
        try {
            // Any exception from tearing down the request manager is swallowed.
            requestManager.onDestroy();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onLowMemory() {
        Glide.get(context).clearMemory();
    }

    @Override
    public void onPause() {
        requestManager.pauseRequests();
        // compareAndSet leaves the flag untouched when the loader is already paused, so repeated
        // calls change nothing.
        paused.compareAndSet(false, true);
    }

    @Override
    public void onResume() {
        requestManager.resumeRequests();
        synchronized (lock){
            try{
                // Clearing the flag inside the lock means a waiter either sees false before it
                // waits or is woken by this notifyAll.
                paused.compareAndSet(true, false);
                lock.notifyAll();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
