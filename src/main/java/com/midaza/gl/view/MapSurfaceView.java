/*
 * Wraps a GLSurfaceView whose drawing is done by a MapRenderer, and exposes protected map
 * operations for a subclass to call from the UI thread. Nearly every change is wrapped in a
 * Runnable and passed to queueEvent so it runs on the GL thread. That Runnable usually ends with
 * requestRender, because the view only draws when marked dirty. Results come back the other way:
 * camera changes post a weakly held task to the UI thread, and animation callbacks are re-posted
 * through mainHandler. The isDestroyed flag, set once by onDestroy, turns queueEvent,
 * requestRender and several guards into no-ops, and isGraphPending blocks new graph uploads until
 * the renderer reports its layers ready.
 */
package com.midaza.gl.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.UiThread;
import android.util.AttributeSet;

import com.midaza.gl.MapEngine;
import com.midaza.gl.camera.CameraAnimCallback;
import com.midaza.gl.camera.CameraBounds;
import com.midaza.gl.camera.CameraController;
import com.midaza.gl.camera.CameraUpdate;
import com.midaza.gl.data.model.PlanarGraph;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.render.NamedLayer;
import com.midaza.gl.layer.FeatureLayer;
import com.midaza.gl.layer.NavigationLineLayer;
import com.midaza.gl.util.DeviceUtils;
import com.midaza.gl.util.Logger;
import com.midaza.gl.util.StringUtils;
import com.midaza.gl.view.event.OnInitEvent;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.operation.linemerge.LineMerger;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

class MapSurfaceView extends GLSurfaceView {

    private final String styleId;


    /**
     * Holds the GL state; its fields (layers, roadNetLayer, glContext, planarGraph) are read
     * directly by methods below, some of them on the caller's thread rather than inside a queued
     * task.
     */
    private MapRenderer renderer;

    /**
     * Set inside the GL-thread task of updateGraph when drawPlanarGraph returns true, and reset by
     * clearGraphPending when the renderer's onLayersReady fires; while set, updateGraph drops new
     * graphs. Atomic because both threads touch it.
     */
    protected final AtomicBoolean isGraphPending = new AtomicBoolean(false);
    /**
     * Set once by onDestroy and never cleared; queueEvent, requestRender and the early guards
     * check it so a destroyed view takes no more work.
     */
    protected final AtomicBoolean isDestroyed = new AtomicBoolean(false);
    /**
     * zoomFactor and initialTilt are handed to drawPlanarGraph on every graph upload; they are
     * read inside the queued task, so the values current when it runs apply, not those at call
     * time.
     */
    protected float zoomFactor = MapEngine.DEFAULT_MAP_LIMIT_RATIO;
    protected float initialTilt = 0f;
    /**
     * Bound to the main looper so callbacks reach the UI thread; onDestroy removes everything
     * still pending on it.
     */
    protected Handler mainHandler;

    // posted whenever the camera changes, calls onInvalidate on the main thread
    private WeakRedrawTask invalidateTask;

    /**
     * Delegates with no attribute set.
     */
    public MapSurfaceView(String styleId, Context context) {
        this(styleId, context, null);
    }

    public MapSurfaceView(String styleId, Context context, AttributeSet attrs) {
        super(context, attrs);
        // The callback returns false, so it never consumes a message; Runnables posted to this
        // handler simply run on the main thread.
        mainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return false;
            }
        });
        // The client version and config chooser must be set before setRenderer, which
        // GLSurfaceView enforces, and setRenderMode further down must come after it.
        this.setEGLContextClientVersion(2);
        // On devices picked by DeviceUtils a plain RGBA8888 config with a 16-bit depth buffer and
        // no stencil is used; otherwise EglConfigChooser asks for multisampling.
        if (DeviceUtils.useDefaultEglConfig()) {
            this.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        } else {
            this.setEGLConfigChooser(new EglConfigChooser());
        }
        this.styleId = styleId;
        this.invalidateTask = new WeakRedrawTask(this);
        // The anonymous subclass turns each camera change reported by the renderer into a post of
        // invalidateTask to the UI thread, where it ends in onInvalidate.
        this.renderer = new MapRenderer(this, MapEngine.getStyleManager(styleId), context) {
            @Override
            public void onCameraChanged(CameraController camera) {
                MapSurfaceView.this.post(invalidateTask);
            }
        };
        this.setRenderer(renderer);
        // onLayersReady lifts the isGraphPending block so the next updateGraph call is accepted.
        renderer.callback = new MapRenderer.LayerCallback() {
            @Override
            public void onLayersReady() {
                MapSurfaceView.this.clearGraphPending();
            }

            @Override
            public void onLayerLoaded(String layerName) {
                MapSurfaceView.this.onLayerLoaded(layerName);
            }
        };
        // Frames are drawn only on request, which is why the queued tasks below end with
        // requestRender.
        this.setRenderMode(RENDERMODE_WHEN_DIRTY);
        // Registers the renderer for surface events next to the view's own holder callback.
        this.getHolder().addCallback(renderer);
    }


    /**
     * Runs on the caller's thread; the projection is not queued.
     */
    protected Coordinate toScreenCoordinate(Coordinate coordinate) {
        return renderer.projectCoordinate(coordinate);
    }

    /**
     * Returns null for a negative index, a missing or non-navigation layer, an empty feature list,
     * or an index past the end; with 3 features, index 3 gives null and index 2 the last feature.
     */
    protected Feature getNavigationFeatureAt(int index) {
        if (index < 0) {
            return null;
        }
        final NamedLayer lineLayer = findLayer("navigationLayer");
        if (lineLayer == null || !(lineLayer instanceof NavigationLineLayer)) {
            return null;
        }
        NavigationLineLayer navigationLineLayer = (NavigationLineLayer) lineLayer;
        if (navigationLineLayer.getFeatures() == null || navigationLineLayer.getFeatures().getFeatures() == null || navigationLineLayer.getFeatures().getFeatures().size() == 0) {
            return null;
        }
        if (index >= navigationLineLayer.getFeatures().getFeatures().size()) {
            return null;
        }
        return navigationLineLayer.getFeatures().getFeatures().get(index);
    }

    /**
     * Builds a JTS point from coord and queries the feature layer within padding; a missing
     * feature layer or any exception, such as a null coord or null query result, yields null.
     */
    protected Feature pickFeature(Coordinate coord, double padding) {
        Feature feature = null;
        try {
            if (renderer.roadNetLayer != null) {
                feature = MapSurfaceView.this.renderer.roadNetLayer.findPointItem(MapEngine.GEOMETRY_FACTORY.createPoint(coord.toJTSCoordinate()), padding).getFeature();
            }
        } catch (Exception e) {

        }

        return feature;
    }


    /**
     * Called on the UI thread through WeakRedrawTask after each camera change; subclasses override
     * it to react.
     */
    protected void onInvalidate() {
        // default nothing;
    }

    protected void zoomBy(float scaleDelta) {
        if (scaleDelta != 0) {
            this.queueEvent(new Runnable() {
                @Override
                public void run() {
                    MapSurfaceView.this.renderer.zoomBy(scaleDelta);
                    MapSurfaceView.this.requestRender();
                }
            });
        }
    }

    /**
     * Nothing is queued when both offsets are zero, so idle gesture events cost no frame.
     */
    protected void panBy(final float x, final float y) {
        if (x != 0.0f || y != 0.0f) {
            this.queueEvent(new Runnable() {
                @Override
                public void run() {
                    MapSurfaceView.this.renderer.panBy(x, y);
                    MapSurfaceView.this.requestRender();
                }
            });
        }

    }

    /**
     * Dropped before queuing when destroyed, when coordinate is null, or when level or innerRadius
     * is negative; key is passed through unchanged to addMarker.
     */
    protected void addCircle(final int key, final Coordinate coordinate, final double innerRadius, final @ColorInt
            int color, final float level) {
        if (!isDestroyed.get() && coordinate != null && !(level < 0) && !(innerRadius < 0.0)) {
            this.queueEvent(new Runnable() {
                @Override
                public void run() {
                    MapSurfaceView.this.renderer.addCircle(key, coordinate, innerRadius, color, level);
                    MapSurfaceView.this.requestRender();
                }
            });
        }
    }

    /**
     * A null or empty coordinate array is dropped before queuing.
     */
    protected void addPolyline(final int key, final Coordinate[] coords, final @ColorInt int color, final float width) {
        if (!isDestroyed.get() && coords != null && coords.length != 0) {
            // 把制定操作放到同一个线程，确保多线程安全问题
            this.queueEvent(new Runnable() {
                @Override
                public void run() {
                    MapSurfaceView.this.renderer.addPolyline(key, coords, color, width);
                    MapSurfaceView.this.requestRender();
                }
            });

        }

    }

    /**
     * The wrapper makes user callbacks arrive on the main thread through mainHandler whatever
     * thread the camera fires them on; on end it first queues resetCameraAnimation, then posts the
     * user callback.
     */
    @UiThread
    protected final void animateCameraOnGlThread(final CameraUpdate cameraUpdate, final int duration, final CameraAnimCallback callback) {

        final CameraAnimCallback wrapper = new CameraAnimCallback() {
            @Override
            public void onAnimEnd() {
                MapSurfaceView.this.resetCameraAnimation();
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onAnimEnd();
                        }
                    });
                }
            }

            @Override
            public void onAnimStart() {
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onAnimStart();
                        }
                    });
                }
            }
        };

        // Started inside a queued task so the camera is changed on the same thread that draws.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.glContext.getCamera().animateCamera(cameraUpdate, duration, wrapper);
            }
        });

    }

    /**
     * Unlike most setters here, no requestRender follows the new bounds.
     */
    protected void setCameraBounds(final CameraBounds bounds) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.glContext.setCameraConfig(bounds);
            }
        });
    }

    /**
     * Ignored when graph is null or an earlier upload is still pending; the pending flag is set
     * only inside the task, and only when drawPlanarGraph returns true.
     */
    protected void updateGraph(final PlanarGraph graph, final PlanarGraph background, final boolean resetCamera) {
        if (graph == null || isGraphPending.get()) {
            return;
        }
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (renderer.drawPlanarGraph(graph, background, resetCamera, zoomFactor, initialTilt)) {
                    isGraphPending.compareAndSet(false, true);
                }
            }
        });
    }

    /**
     * Null endpoints are ignored; start, end, angle and cb are captured and used when the task
     * runs.
     */
    protected void animateRoute(final Coordinate start, final Coordinate end, final int duration, double angle, final CameraAnimCallback cb) {

        if (start == null || end == null) {
            return;
        }
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.animateCamera(start, end, duration, angle, cb);
            }
        });

    }

    /**
     * Validation runs on the caller's thread and throws at once: an unknown style id, a
     * non-LineString or missing geometry, or a geometry with no coordinates. The layer update is
     * queued and does nothing when no navigation layer exists.
     */
    protected void setNavigationRoute(final Feature navigationFeature, final String styleId) {
        if (renderer.glContext.getStyleManager().getNavigationStyle(styleId) == null) {
            throw new IllegalArgumentException("Could not load navigation style " + styleId);
        }
        if (navigationFeature == null
                || navigationFeature.getGeometry() == null
                || !(navigationFeature.getGeometry() instanceof LineString)) {
            throw new IllegalArgumentException("navigation geometry must lineString");
        }
        if (navigationFeature.getGeometry().getCoordinates() == null
                || navigationFeature.getGeometry().getCoordinates().length == 0) {
            throw new NullPointerException("geometry is null or geometry coordinates is null !");
        }
        // Merges the geometry with LineMerger and requires the first merged line to have
        // coordinates.
        LineMerger lineMerge = new LineMerger();
        lineMerge.add(navigationFeature.getGeometry());
        if (((LineString) ((List) lineMerge.getMergedLineStrings()).get(0)).getCoordinates().length == 0) {
            throw new IllegalArgumentException("the lineString must above 2 point!");
        }

        this.queueEvent(new Runnable() {
            @Override
            public void run() {
                NamedLayer layer = findLayer("navigationLayer");
                if (layer != null) {
                    ((NavigationLineLayer) layer).addLine(navigationFeature, styleId);
                    MapSurfaceView.this.requestRender();
                }
            }
        });
    }

    /**
     * Dropped once destroyed; the collection, color and point size go to the renderer's
     * addFeatures on the GL thread.
     */
    protected void showFeatures(final FeatureCollection features, final int color, final float pointSize) {
        if (isDestroyed.get()) {
            return;
        }

        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.addFeatures(features, color, pointSize);
                requestRender();
            }
        });
    }

    protected void setFpsListener(FpsListener fpsListener) {
        this.renderer.setFpsListener(fpsListener);
    }

    /**
     * Assigned straight to the renderer field on the caller's thread, not queued.
     */
    protected void setOnInitListener(OnInitEvent initListener) {
        this.renderer.initListener = initListener;
    }

    /**
     * Drops r once destroyed; otherwise r runs later on the main thread.
     */
    protected void postIfActive(Runnable r) {
        if (!isDestroyed.get()) {
            mainHandler.post(r);
        }
    }

    /**
     * Hook for subclasses; the constructor's layer callback calls it with a layer name.
     */
    protected void onLayerLoaded(String layerName) {
        // default nothing ...
    }


    /**
     * updateColorByProperty returns whether a road net feature with that property value was
     * recolored, and a frame is requested only then, so unmatched values cause no redraw.
     */
    protected void updateColorByProperty(final String key, final Object value, final int color) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                final boolean exist = MapSurfaceView.this.renderer.updateColorByProperty(key, value, color);
                if (exist) {
                    MapSurfaceView.this.requestRender();
                }
            }
        });
    }

    /**
     * A frame is requested only when the named layer was found.
     */
    protected void setLayerVisible(final String layerName, final boolean visible) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                final boolean exist = MapSurfaceView.this.renderer.setLayerVisible(layerName, visible);
                if (exist) {
                    MapSurfaceView.this.requestRender();
                }
            }
        });
    }


    /**
     * Converts screen x, y to a map coordinate on the caller's thread.
     */
    protected Coordinate toMapCoordinate(float x, float y) {
        return renderer.toMapCoordinate(x, y);
    }

    /**
     * Same as pickFeature but uses the layer's nearest-feature search within radius; failures and
     * a missing layer give null.
     */
    protected Feature pickNearestFeature(Coordinate coord, double radius) {
        Feature feature = null;
        try {
            if (renderer.roadNetLayer != null) {
                feature = MapSurfaceView.this.renderer.roadNetLayer.findLineItem(MapEngine.GEOMETRY_FACTORY.createPoint(coord.toJTSCoordinate()), radius).getFeature();
            }
        } catch (Exception e) {

        }

        return feature;
    }

    /**
     * Only moves the flag from true to false; calling it when nothing is pending has no effect.
     */
    protected void clearGraphPending() {
        isGraphPending.compareAndSet(true, false);
    }


    /**
     * A level of 0 is treated as no request and queues nothing.
     */
    protected void zoomTo(float zoomLevel) {
        if (zoomLevel != 0) {
            this.queueEvent(new Runnable() {
                @Override
                public void run() {
                    // the camera zooms by a distance; the level is the distance to reach
                    MapSurfaceView.this.renderer.zoomBy((float) (getZoom() - zoomLevel));
                    MapSurfaceView.this.requestRender();
                }
            });
        }
    }

    /**
     * A frame is requested only when the renderer reports the color was applied.
     */
    protected void setMaskColor(final @ColorInt int color) {
        this.queueEvent(new Runnable() {
            @Override
            public void run() {
                boolean succ = MapSurfaceView.this.renderer.setMaskColor(color);
                if (succ) {
                    MapSurfaceView.this.requestRender();
                }
            }
        });
    }

    /**
     * 如果路径存在就清除路线。 参数是路线的唯一标识。
     */
    protected void clearNavigationFeature(final String navigationStringId) {
        if (navigationStringId == null) {
            return;
        }

        // A frame is requested only when removeLine reports the id was found.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                final NamedLayer navLayer = findLayer("navigationLayer");
                if (navLayer != null) {
                    if (((NavigationLineLayer) navLayer).removeLine(navigationStringId)) {
                        MapSurfaceView.this.requestRender();
                    }
                }
            }
        });
    }

    /**
     * Returns null for an empty name; called both inside queued tasks and directly on the caller's
     * thread.
     */
    protected NamedLayer findLayer(String layerName) {
        if (StringUtils.isEmpty(layerName)) {
            return null;
        }
        return MapSurfaceView.this.renderer.layers.getLayer(layerName);
    }

    /**
     * Reads the engine's center directly on the caller's thread.
     */
    protected Coordinate getCenter() {
        return new Coordinate(renderer.glContext.getOriginX(), renderer.glContext.getOriginY());
    }

    protected void rotateBy(float angle) {
        if (angle != 0.0f) {
            this.queueEvent(new Runnable() {
                @Override
                public void run() {
                    MapSurfaceView.this.renderer.rotateMap(angle);
                    MapSurfaceView.this.requestRender();
                }
            });
        }
    }


    protected void setRotationAndTilt(final float angle, final float tiltY) {
        this.queueEvent(new Runnable() {
            @Override
            public void run() {
                // the camera turns and tilts by increments; the arguments are the values to reach
                CameraController camera = MapSurfaceView.this.renderer.glContext.getCamera();
                MapSurfaceView.this.renderer.rotateMap((float) (angle - camera.getBearingAngle()));
                MapSurfaceView.this.renderer.tiltBy(tiltY - camera.getTiltAngle());
                MapSurfaceView.this.requestRender();
            }
        });
    }


    /**
     * Moves the logo sprite to screen pixel x, y.
     */
    protected void moveLogoTo(final float x, final float y) {
        this.queueEvent(new Runnable() {
            @Override
            public void run() {
                MapSurfaceView.this.renderer.setLogoPosition(x, y);
                MapSurfaceView.this.requestRender();
            }
        });
    }

    protected void setMaskImage(final @DrawableRes int texture) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                boolean succ = MapSurfaceView.this.renderer.setMaskImage(texture);
                if (succ) {
                    MapSurfaceView.this.requestRender();
                }
            }
        });
    }

    /**
     * Null until the renderer holds a planar graph.
     */
    protected String getRendererFloorId() {
        return renderer.planarGraph == null ? null : renderer.planarGraph.getFloorId();
    }

    protected void removeGeometry(final int key) {
        this.queueEvent(new Runnable() {
            @Override
            public void run() {
                boolean succ = MapSurfaceView.this.renderer.removeGeometry(key);
                if (succ) {
                    MapSurfaceView.this.requestRender();
                }
            }
        });
    }

    /**
     * Mirrors the renderer's initCompleted flag.
     */
    protected boolean isReady() {
        return renderer.initCompleted.get();
    }

    /**
     * Returns 0 when the navigation layer is missing or of another type; read on the caller's
     * thread.
     */
    protected int getNavigationFeatureCount() {
        final NamedLayer lineLayer = findLayer("navigationLayer");
        if (lineLayer != null && lineLayer instanceof NavigationLineLayer) {
            NavigationLineLayer navLayer = (NavigationLineLayer) lineLayer;
            return navLayer.getFeatures().getFeatures().size();
        }
        return 0;
    }

    /**
     * Clears all routes and redraws only when the navigation layer exists.
     */
    protected void clearNavigation() {
        this.queueEvent(new Runnable() {
            @Override
            public void run() {
                final NamedLayer lineLayer = findLayer("navigationLayer");
                if (lineLayer != null) {
                    ((NavigationLineLayer) lineLayer).clear();
                    MapSurfaceView.this.requestRender();
                }
            }
        });
    }

    /**
     * Null when no layer named area exists; otherwise the layer is cast to FeatureLayer.
     */
    protected FeatureLayer getAreaLayer() {
        NamedLayer base = findLayer("area");
        if (base == null) {
            return null;
        } else {
            return (FeatureLayer) base;
        }
    }

    protected CameraController getDefaultCamera() {
        return renderer.glContext.getCamera();
    }

    protected void enableMask() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                MapSurfaceView.this.renderer.enableMask();
                MapSurfaceView.this.requestRender();
            }
        });

    }

    protected void disableMask() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                MapSurfaceView.this.renderer.disableMask();
                MapSurfaceView.this.requestRender();
            }
        });
    }

    /**
     * Clears the circles and polylines; redraws only when there were any.
     */
    protected void clearGeometry() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (MapSurfaceView.this.renderer.clearGeometry()) {
                    MapSurfaceView.this.requestRender();
                }
            }
        });
    }

    protected double getZoom() {
        return Math.sqrt(renderer.glContext.getCameraDistanceSquared());
    }

    /**
     * Also queued by the animation-end wrapper in animateCameraOnGlThread; asks the renderer for a map
     * update, then a frame.
     */
    protected void resetCameraAnimation() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                MapSurfaceView.this.renderer.requestMapUpdate();
                MapSurfaceView.this.requestRender();
            }
        });
    }


    protected void clearFeatures() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                boolean succ = MapSurfaceView.this.renderer.clearFeatures();
                if (succ) {
                    MapSurfaceView.this.requestRender();
                }
            }
        });
    }

    /**
     * Read on the caller's thread from the engine's camera.
     */
    protected Coordinate getCameraCenter() {
        return renderer.glContext.getCamera().getTargetCoordinate();
    }


    /**
     * The flag is set first so later queueEvent and requestRender calls are dropped; then the
     * renderer is destroyed and pending main-thread callbacks are removed so no user callback runs
     * afterwards.
     */
    public void onDestroy() {
        isDestroyed.compareAndSet(false, true);
        renderer.destroy();
        mainHandler.removeCallbacksAndMessages(null);
    }

    public void onLowMemory() {
        Logger.error("onLowMemory !!!!!");
        renderer.handleLowMemory();
    }

    /**
     * Pausing and resuming are handed to the renderer.
     */
    @Override
    public void onPause() {
        renderer.pause();
    }

    @Override
    public void onResume() {
        renderer.resume();
    }

    /**
     * After onDestroy every queued operation is silently discarded.
     */
    @Override
    public void queueEvent(Runnable r) {
        if (isDestroyed.get()) {
            return;
        } else {
            super.queueEvent(r);
        }
    }

    /**
     * After onDestroy no further frames are requested.
     */
    @Override
    public void requestRender() {
        if (isDestroyed.get()) {
            return;
        } else {
            super.requestRender();
        }
    }


    /**
     * 弱引用持有视图，防止内存泄漏
     */
    private static class WeakRedrawTask implements Runnable {
        /**
         * Weak, so a pending post of this task does not keep the view alive.
         */
        private WeakReference<MapSurfaceView> targetView = null;

        private WeakRedrawTask(MapSurfaceView view) {
            targetView = new WeakReference<>(view);
        }

        /**
         * Does nothing once the view has been collected; otherwise calls onInvalidate on the
         * posting thread.
         */
        @Override
        public void run() {
            if (targetView == null || targetView.get() == null) {
                return;
            }
            targetView.get().onInvalidate();
        }
    }


}
