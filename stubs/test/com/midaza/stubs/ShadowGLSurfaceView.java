/*
 * Stand-in for the OpenGL ES surface host (test only): a Robolectric shadow of GLSurfaceView,
 * registered in src/test/resources/robolectric.properties. Under Robolectric a GLSurfaceView never
 * gets a surface (EGL is native), so its renderer is never called. This shadow plays the host and
 * no more: it keeps the renderer that setRenderer gets and runs one GL thread for it; once the view
 * is attached and laid out with a size it tells the holder's callbacks that the surface exists,
 * and the GL thread calls onSurfaceCreated and onSurfaceChanged(width, height), then draws a frame.
 * queueEvent runnables run on the GL thread in order, requestRender draws a frame (continuously
 * in RENDERMODE_CONTINUOUSLY), and detaching stops the thread and destroys the surface. The GL
 * and EGLConfig arguments are null: the code draws through GLES20, whose calls Robolectric makes
 * no-ops.
 */
package com.midaza.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.LinkedList;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {

    @RealObject
    private GLSurfaceView realView;

    private final Object lock = new Object();
    private GLSurfaceView.Renderer renderer;
    private GlThread glThread;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean detached;
    // The host's side: a surface exists once the attached view has a size, and follows its size.
    private boolean surfaceExists;
    private int surfaceWidth;
    private int surfaceHeight;
    private final View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
            updateSurface();
        }
    };

    private void updateSurface() {
        int width = realView.getWidth();
        int height = realView.getHeight();
        if (width <= 0 || height <= 0 || (surfaceExists && width == surfaceWidth && height == surfaceHeight)) {
            return;
        }
        if (!surfaceExists) {
            surfaceExists = true;
            for (SurfaceHolder.Callback callback : new ArrayList<>(getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceCreated(getFakeSurfaceHolder());
            }
        }
        surfaceWidth = width;
        surfaceHeight = height;
        getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
    }

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        glThread = new GlThread();
        glThread.start();
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        synchronized (lock) {
            this.renderMode = renderMode;
            lock.notifyAll();
        }
    }

    @Implementation
    protected int getRenderMode() {
        synchronized (lock) {
            return renderMode;
        }
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        if (r == null) {
            throw new IllegalArgumentException("r must not be null");
        }
        synchronized (lock) {
            glThread.events.add(r);
            lock.notifyAll();
        }
    }

    @Implementation
    protected void requestRender() {
        synchronized (lock) {
            glThread.renderRequested = true;
            lock.notifyAll();
        }
    }

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
        synchronized (lock) {
            glThread.hasSurface = true;
            lock.notifyAll();
        }
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        synchronized (lock) {
            glThread.width = w;
            glThread.height = h;
            glThread.sizeChanged = true;
            glThread.renderRequested = true;
            lock.notifyAll();
        }
    }

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (lock) {
            glThread.hasSurface = false;
            lock.notifyAll();
        }
    }

    // The code's own onPause/onResume do not reach here (MapSurfaceView overrides them).
    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onResume() {
    }

    @Implementation
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (detached && renderer != null) {
            setRenderer(renderer);
        }
        detached = false;
        realView.addOnLayoutChangeListener(layoutListener);
        updateSurface();
    }

    // As the real host does, the GL thread is stopped first, then the surface is destroyed.
    @Implementation
    protected void onDetachedFromWindow() {
        realView.removeOnLayoutChangeListener(layoutListener);
        if (glThread != null) {
            glThread.exitAndWait();
        }
        if (surfaceExists) {
            surfaceExists = false;
            for (SurfaceHolder.Callback callback : new ArrayList<>(getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceDestroyed(getFakeSurfaceHolder());
            }
        }
        detached = true;
        reflector(SurfaceViewReflector.class, realView).onDetachedFromWindow();
    }

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        void onDetachedFromWindow();
    }

    /**
     * The one GL thread: runs queued events first, in order, then, while there is a surface with a
     * size, creates it for the renderer once, reports size changes and draws requested frames.
     */
    private class GlThread extends Thread {
        final LinkedList<Runnable> events = new LinkedList<>();
        boolean hasSurface;
        boolean created;
        boolean sizeChanged;
        boolean renderRequested;
        boolean exit;
        int width;
        int height;

        GlThread() {
            super("GLThread (stand-in)");
            setDaemon(true);
        }

        @Override
        public void run() {
            while (true) {
                Runnable event = null;
                boolean create = false;
                boolean change = false;
                synchronized (lock) {
                    while (true) {
                        if (exit) {
                            return;
                        }
                        if (!events.isEmpty()) {
                            event = events.removeFirst();
                            break;
                        }
                        if (hasSurface && width > 0 && height > 0
                                && (renderRequested || renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY)) {
                            create = !created;
                            created = true;
                            change = sizeChanged;
                            sizeChanged = false;
                            renderRequested = false;
                            break;
                        }
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                if (event != null) {
                    event.run();
                    continue;
                }
                if (create) {
                    renderer.onSurfaceCreated(null, null);
                }
                if (change) {
                    renderer.onSurfaceChanged(null, width, height);
                }
                renderer.onDrawFrame(null);
            }
        }

        void exitAndWait() {
            synchronized (lock) {
                exit = true;
                lock.notifyAll();
            }
            if (Thread.currentThread() != this) {
                try {
                    join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
