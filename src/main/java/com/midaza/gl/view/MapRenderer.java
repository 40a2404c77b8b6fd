/*
 * Draws a planar graph with OpenGL ES 2 on a GLSurfaceView. On the GL thread, onSurfaceCreated
 * builds the GLContext and the background overlay, onSurfaceChanged sets the viewport and logo,
 * and each onDrawFrame draws the overlay, then the LayerManager's layers in priority order, then
 * the logo. drawPlanarGraph takes a new graph: it cancels pending work, recycles the layers and
 * rebuilds them from the graph's named feature collections. The SurfaceHolder callbacks set and
 * clear a paused flag, and while it is set, GL requests from other threads wait on a shared lock.
 * Layer loads and the first frame after a graph change are reported to LayerCallback through posts
 * to the view.
 */
package com.midaza.gl.view;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.view.SurfaceHolder;

import com.midaza.gl.GLContext;
import com.midaza.gl.MapEngine;
import com.midaza.gl.camera.CameraAnimCallback;
import com.midaza.gl.camera.CameraBounds;
import com.midaza.gl.camera.CameraController.CameraListener;
import com.midaza.gl.data.model.PlanarGraph;
import com.midaza.gl.geometry.BoundingRect;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.matrix.vector.Vector4;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.plugin.IBitmapLoader;
import com.midaza.gl.plugin.IModelLoader;
import com.midaza.gl.plugin.loader.ObjModelLoader;
import com.midaza.gl.layer.AreaLayer;
import com.midaza.gl.layer.BackgroundOverlay;
import com.midaza.gl.layer.BitmapSprite;
import com.midaza.gl.layer.FeatureLayer;
import com.midaza.gl.layer.GeometryLayer;
import com.midaza.gl.layer.LabelLayer;
import com.midaza.gl.layer.ModelLayer;
import com.midaza.gl.layer.NavigationLineLayer;
import com.midaza.gl.layer.RoadNetLayer;
import com.midaza.gl.render.update.Refreshable;
import com.midaza.gl.style2.StyleProvider;
import com.midaza.gl.util.Logger;
import com.midaza.gl.util.ThreadUtils;
import com.midaza.gl.view.event.OnInitEvent;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * <p>地图的渲染器<p/>
 */
abstract class MapRenderer implements GLSurfaceView.Renderer, SurfaceHolder.Callback, CameraListener {

    /**
     * Null until onSurfaceCreated; the methods that use it without a check need the surface to
     * exist first.
     */
    GLContext glContext;

    /**
     * 图层回调接口
     */
    interface LayerCallback {
        /**
         * 图层加载完成
         */
        void onLayersReady();

        /**
         * 图层加载完成
         *
         * @param name 图层的名称
         */
        void onLayerLoaded(String name);
    }

    /**
     * 静态内部类，通过弱引用持有渲染器，避免内存泄露
     */
    private static class LayerLoadedCallback implements Refreshable {
        /**
         * Weak, so a pending layer load does not keep the renderer alive; update does nothing once
         * it has been collected.
         */
        private final WeakReference<MapRenderer> rendererRef;
        private final String layerName;

        /**
         * 构造函数
         *
         * @param renderer  渲染器
         * @param layerName 图层的名称
         */
        public LayerLoadedCallback(MapRenderer renderer, String layerName) {
            rendererRef = new WeakReference<MapRenderer>(renderer);
            this.layerName = layerName;
        }

        @Override
        public void update() {
            if (rendererRef.get() != null) {
                rendererRef.get().onLayerLoaded(layerName);
            }
        }
    }

    /**
     * Monitor for the paused wait in GLContext's runOnGlThread and requestRender, notified by
     * surfaceCreated and destroy.
     */
    private final Object lock = new Object();
    /**
     * True from surfaceDestroyed until surfaceCreated or destroy clears it.
     */
    private final AtomicBoolean paused = new AtomicBoolean(false);
    /**
     * Volatile because waiting threads compare themselves against it from outside the GL thread.
     */
    private volatile Thread glThread;
    LayerCallback callback = null;
    OnInitEvent initListener = null;
    PlanarGraph planarGraph = null;
    /**
     * Set only when an initListener is present at surface creation.
     */
    AtomicBoolean initCompleted = new AtomicBoolean(false);
    LayerManager layers = new LayerManager();
    /**
     * Set by drawPlanarGraph and consumed by the next frame, so onLayersReady fires once per graph
     * change.
     */
    private AtomicBoolean needsRender = new AtomicBoolean(true);
    private MapSurfaceView view;
    private FpsListener fpsListener = FpsListener.DEFAULT;
    // 遮罩图层
    private BackgroundOverlay maskLayer = null;
    // 路网图层
    RoadNetLayer roadNetLayer;
    // 模型图层
    private ModelLayer modelLayer = null;
    private Context context;
    private StyleProvider style = null;
    private IBitmapLoader bitmapLoader;
    // 模型管理器
    private IModelLoader modelLoader;
    /**
     * Cycles through 0 to 49 in tickFrame.
     */
    private int frameCounter = 0;
    // 标志图层
    private BitmapSprite logoSprite;

    /**
     * 构造函数
     *
     * @param view 地图视图
     * @param style 样式
     * @param context 地图上下文
     */
    MapRenderer(MapSurfaceView view, StyleProvider style, Context context) {
        this.view = view;
        this.context = context;
        bitmapLoader = MapEngine.createBitmapLoader(context);
        this.style = style;
        modelLoader = new ObjModelLoader(context);// 创建模型加载器
    }

    /**
     * Reached from LayerLoadedCallback.update; the callback is handed to view.postIfActive and
     * checked for null only when the post runs.
     */
    private void onLayerLoaded(final String name) {
        Logger.error("onLayerAsyncLoadCompleted :" + name);
        view.postIfActive(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onLayerLoaded(name);
                }
            }
        });
    }

    Coordinate projectCoordinate(Coordinate coordinate) {
        return glContext.worldToScreen(coordinate);
    }

    void resume() {
        bitmapLoader.onResume();
    }

    void zoomBy(float distance) {
        glContext.getCamera().zoomBy(distance);
    }

    void panBy(float offsetX, float offsetY) {
        glContext.getCamera().pan(offsetX, offsetY);
    }

    void addCircle(int id, Coordinate position, double radius, @ColorInt int color, float priority) {
        // The layer takes priority before color, the reverse of this method's parameters; the
        // layer is created on first use.
        getGeometryLayer().addCircle(id, position, radius, priority, color);
    }

    void addPolyline(int id, Coordinate[] vertices, @ColorInt int color, float priority) {
        getGeometryLayer().addPolyline(id, vertices, priority, color);
    }

    void animateCamera(Coordinate minBound, Coordinate maxBound, int duration, double padding, CameraAnimCallback callback) {
        // Does nothing until a graph has been drawn and the GL context exists.
        if (glContext != null && glContext.getCamera() != null && planarGraph != null) {
            glContext.getCamera().animateToBounds(minBound, maxBound, duration, padding, callback);
        }
    }

    void addFeatures(FeatureCollection collection, int color, float pointSize) {
        // Features without geometry are skipped; the first accepted feature creates the road net
        // layer.
        for (Feature feature : collection.getFeatures()) {
            if (feature.getGeometry() != null)
                getRoadNetLayer().addFeature(feature, color, pointSize);
        }
    }

    void setFpsListener(FpsListener listener) {
        fpsListener = listener;
    }

    boolean setMaskColor(@ColorInt int color) {
        // Color only applies in untextured mode; maskLayer exists only after onSurfaceCreated.
        if (maskLayer.isTextured()) {
            return false;
        }
        maskLayer.setBackgroundColor(color);
        maskLayer.applyClearColor();
        return true;
    }

    private void tickFrame() {
        // Counter runs 0,1,…,49, then resets, so label collisions are resolved on frame 0 and
        // every 50th frame after it.
        if (frameCounter == 50) {
            frameCounter = 0;
        }
        if (frameCounter % 50 == 0) {
            requestMapUpdate();
        }
        frameCounter++;
    }

    private void drawLogo() {
        if (logoSprite != null) {
            logoSprite.draw(glContext);
        }
    }

    /**
     * Returns false without changing anything if there is no GL context, no style or no graph;
     * otherwise merges the graph over background and rebuilds every layer for it.
     */
    boolean drawPlanarGraph(PlanarGraph planarGraph, PlanarGraph background, boolean isReset, float scale, float tilt) {
        if (glContext == null) {
            Logger.error("Could not renderer map." + "OpenGL is null Ready.");
            return false;
        }
        if (style == null) {
            Logger.error("Could not renderer map." + "Style error,check MapEngine##loadStyle.");
            return false;
        }
        if (planarGraph == null) {
            return false;
        }
        Logger.error("drawPlanarGraph :" + planarGraph.getFloorId());
        // The first graph ever drawn is always treated as a reset.
        isReset = isReset || this.planarGraph == null;
        // The parameter shadows the field; from here on only the merged graph in the field is
        // used.
        this.planarGraph = PlanarGraphMerger.merge(background, planarGraph);
        // Pending bitmaps, tasks, labels and camera animation all belong to the old
        // graph and are dropped before the new one is built.
        bitmapLoader.cancelAll();
        glContext.getTaskDispatcher().cancelAll();
        glContext.getLabelManager().clear();
        glContext.getCamera().cancelAnimation();
        double x = this.planarGraph.getMapCenterX();
        double y = this.planarGraph.getMapCenterY();
        // Centers the world origin on the merged graph's map center.
        glContext.setOrigin(isReset, x, y);
        // Refits the scale on a reset or while the scale is exactly 60.0.
        if (glContext.getScale() == 60.0F || isReset) {
            BoundingRect bounds = this.planarGraph.getEnvelopeRect();
            Vector4 min = glContext.toClipSpace(new Coordinate(bounds.minX, bounds.minY), 1.0f);
            // Perspective divide of the envelope's min corner: clip (4, -2, 0, 5) gives x1 = 0.8
            // and y1 = 0.4, and with scale 2 setScale receives 0.8 / 2 = 0.4.
            float x1 = Math.abs(min.getX()) / Math.abs(min.getW());
            float y1 = Math.abs(min.getY()) / Math.abs(min.getW());
            glContext.setScale((x1 > y1 ? x1 : y1) / scale);
        }
        // On a reset, the camera is tilted by tilt; 0 leaves the tilt alone.
        if (isReset && tilt != 0) {
            glContext.getCamera().setTilt(tilt);
        }

        // The navigation layer is looked up by name before recycleLayers empties the list; it is
        // only cleared there, so the same instance is added again below.
        NavigationLineLayer lineLayer = null;
        // A layer with this name that is not a NavigationLineLayer throws ClassCastException here,
        // leaving lineLayer null so a new one is made.
        try {
            lineLayer = (NavigationLineLayer) layers.getLayer("navigationLayer");
        } catch (Exception e) {
        }
        layers.recycleLayers();
        // The road net layer was released with the others; clearing the field makes
        // getRoadNetLayer build a fresh one.
        roadNetLayer = null;
        // Frame layers are built only when the graph has a "frame" collection and the style
        // defines a polygon style for it.
        if (this.planarGraph.getFeatureCollectionByName("frame") != null &&
                style.getPolygonStyle("frame", null) != null) {
            FeatureLayer frameLayer = new FeatureLayer(glContext, "frame",
                    new FeatureCollection[]{PlanarGraphMerger.getFeatureCollection(this.planarGraph, "frame")});
            // Only the fill layers get a load callback, so onLayerLoaded reports "frame" and
            // "area" and never the outline or label layers.
            frameLayer.setListener(new LayerLoadedCallback(MapRenderer.this, "frame"));
            layers.addLayer(frameLayer);
            AreaLayer lineAreaLayer = new AreaLayer(glContext, "frameLine",
                    new FeatureCollection[]{PlanarGraphMerger.getFeatureCollection(this.planarGraph, "frame")});
            layers.addLayer(lineAreaLayer);
        }
        if (this.planarGraph.getFeatureCollectionByName("area") != null) {
            // One collection feeds the area fill, its outline and its labels.
            FeatureCollection collection = PlanarGraphMerger.getFeatureCollection(this.planarGraph, "area");
            FeatureLayer areaLayer = new FeatureLayer(glContext, "area", new FeatureCollection[]{collection});
            areaLayer.setListener(new LayerLoadedCallback(MapRenderer.this, "area"));
            layers.addLayer(areaLayer);
            AreaLayer lineAreaLayer = new AreaLayer(glContext, "areaLine", new FeatureCollection[]{collection});
            layers.addLayer(lineAreaLayer);

            LabelLayer textLayer = new LabelLayer(glContext, bitmapLoader, "areaText", collection);
            layers.addLayer(textLayer);
        }
        if (this.planarGraph.getFeatureCollectionByName("facility") != null) {
            // 设施图层
            LabelLayer pointLayer = new LabelLayer(glContext, bitmapLoader, "facility",
                    PlanarGraphMerger.getFeatureCollection(this.planarGraph, "facility"));
            layers.addLayer(pointLayer);
        }
        if (lineLayer == null) {
            lineLayer = new NavigationLineLayer(glContext, "navigationLayer");
        }
        // Re-added on every graph change, since recycleLayers removed it from the list.
        layers.addLayer(lineLayer);
        // The model layer is never released by recycleLayers, so one instance lives across
        // graph changes until destroy.
        if (modelLayer == null) {
            modelLayer = new ModelLayer(glContext, modelLoader);
        }
        // Any earlier hiding of this layer is undone for each new graph.
        modelLayer.setVisible(true);
        layers.addLayer(modelLayer);

        // Sorting after every layer is added fixes the draw order for onDrawFrame.
        layers.sortLayers();
        BoundingRect bounds = this.planarGraph.getEnvelopeRect();
        // Bounds run from top-left (minX, maxY) to bottom-right (maxX, minY); a graph without an
        // envelope passes null.
        glContext.setCameraConfig(bounds == null ? null :
                new CameraBounds(new Coordinate(bounds.minX, bounds.maxY),
                        new Coordinate(bounds.maxX, bounds.minY)));
        // The next frame then posts onLayersReady and schedules the delayed label update.
        needsRender.compareAndSet(false, true);
        System.gc();
        glContext.refresh();
        return true;
    }

    boolean updateColorByProperty(final String key, final Object value, final int color) {
        if (roadNetLayer != null) {
            // Returns false when no road net layer exists, as happens after a graph change until
            // addFeatures runs again.
            return roadNetLayer.updateColorByProperty(key, value, color);
        }
        return false;
    }

    boolean setLayerVisible(String name, boolean visible) {
        return layers.setLayerVisible(name, visible);
    }

    Coordinate toMapCoordinate(float x, float y) {
        return glContext.screenToWorld(x, y);
    }

    void pause() {
        bitmapLoader.onPause();
    }

    void rotateMap(float angle) {
        glContext.getCamera().rotate(angle);
    }

    boolean setMaskImage(@DrawableRes int id) {
        // The reverse of setMaskColor: an image can only be set in textured mode.
        if (!maskLayer.isTextured()) {
            return false;
        }
        return maskLayer.setDrawable(id);
    }

    void destroy() {
        synchronized (lock) {//重要
            try {
                // Clears the pause and wakes waiting threads so none stays blocked once the
                // renderer is torn down.
                paused.compareAndSet(true, false);
                lock.notifyAll();
            } catch (Exception we) {
            }
        }
        bitmapLoader.onDestroy();
        layers.destroyLayers();
        if (modelLayer != null) {
            modelLayer.release();
            // The field is cleared so a later drawPlanarGraph builds a new model layer.
            modelLayer = null;
        }
        if (glContext != null) {
            glContext.destroy();
        }
    }

    void tiltBy(float angle) {
        // Hands angle to setTilt, the call drawPlanarGraph uses for its tilt.
        glContext.getCamera().setTilt(angle);
    }

    void setLogoPosition(float x, float y) {
        if (logoSprite != null) {
            logoSprite.setPosition(glContext, x, y);
        }
    }

    /**
     * Removes the geometry with the given id and reports whether it was found.
     */
    boolean removeGeometry(int id) {
        GeometryLayer layer = findGeometryLayer();
        // Unlike getGeometryLayer, findGeometryLayer never creates a layer, so with none present
        // this returns false.
        return layer != null && layer.removeById(id);
    }

    void handleLowMemory() {
        bitmapLoader.onLowMemory();
    }

    void requestMapUpdate() {
        // Only resolves label collisions; callers that need the result on screen must also request
        // a render.
        glContext.getLabelManager().resolveCollisions();
    }

    void enableMask() {
        maskLayer.setTextured(true);
    }

    void disableMask() {
        maskLayer.setTextured(false);
    }

    /**
     * Looks up the layer named "GeometryLayer" and, if it is missing or of another type, creates
     * one and adds it without re-sorting. recycleLayers drops it on a graph change, so the next
     * call here makes a fresh one.
     */
    GeometryLayer getGeometryLayer() {
        GeometryLayer layer = null;
        try {
            layer = (GeometryLayer) layers.getLayer("GeometryLayer");
        } catch (Exception e) {
        }
        if(layer == null) {
            layer = new GeometryLayer(glContext);
            layers.addLayer(layer);
        }
        return layer;
    }

    GeometryLayer findGeometryLayer() {
        GeometryLayer layer = null;
        try {
            layer = (GeometryLayer) layers.getLayer("GeometryLayer");
        } catch (Exception e) {
        }
        return layer;
    }

    /**
     * Clears all geometry and returns the layer's result.
     */
    boolean clearGeometry() {
        GeometryLayer layer = findGeometryLayer();
        return layer != null && layer.clearAll();
    }

    RoadNetLayer getRoadNetLayer() {
        // Cached in the field and sorted into place at once, because it can be added after
        // drawPlanarGraph's sort.
        if (roadNetLayer == null) {
            roadNetLayer = new RoadNetLayer(glContext);
            layers.addLayer(roadNetLayer);
            layers.sortLayers();
        }
        return roadNetLayer;
    }

    boolean clearFeatures() {
        if (roadNetLayer != null) {
            // Reports true whenever the layer exists, even if it held no items.
            roadNetLayer.clearItems();
            return true;
        }
        return false;
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        // The overlay is drawn before depth testing is enabled.
        maskLayer.draw(glContext);
        glContext.enableDepthTest();
        // LEQUAL lets later layers at equal depth draw over earlier ones.
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        tickFrame();
        // 按顺序绘制图层
        layers.drawLayers(glContext);
        drawLogo();
        GLES20.glFlush();
        // Runs once per drawPlanarGraph: the flag is reset atomically here.
        if (needsRender.compareAndSet(true, false)) {
            view.postIfActive(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onLayersReady();
                    }
                }
            });
            // Half a second later, label collisions are resolved and one more frame is requested.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestMapUpdate();
                    view.requestRender();
                }
            }, 500);
        }
    }


    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        // Viewport covers the whole surface.
        GLES20.glViewport(0, 0, width, height);
        glContext.onSurfaceChanged(width, height);
        // The logo sprite is made once, but its vertices are rebuilt on every size change.
        if (logoSprite == null) {
            logoSprite = new BitmapSprite(glContext);
        }
        logoSprite.updateVertices(glContext);
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        // Recorded so the pause waits below never block the GL thread itself.
        glThread = Thread.currentThread();
        // A new GLContext is made on each surface creation; this subclass routes its commands
        // through the view and waits while paused.
        glContext = new GLContext(context, style) {
            @Override
            public void runOnGlThread(final Runnable command) {
                // While the surface is gone, callers block here until surfaceCreated or destroy
                // clears the pause. The main thread, which runs surfaceCreated, and the GL thread,
                // which the host's surfaceCreated waits for, do not wait. If interrupted, the
                // command is dropped.
                if (paused.get()) {
                    synchronized (lock) {//重要
                        try {
                            while (paused.get() && !ThreadUtils.isMainThread() && Thread.currentThread() != glThread) {
                                lock.wait();
                            }
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                // GLSurfaceView.queueEvent runs the command later on the GL thread.
                view.queueEvent(command);
            }

            @Override
            public void requestRender(final boolean update) {
                // Same pause wait as runOnGlThread, with the same exempt threads.
                if (paused.get()) {
                    synchronized (lock) {//重要
                        try {
                            while (paused.get() && !ThreadUtils.isMainThread() && Thread.currentThread() != glThread) {
                                lock.wait();
                            }
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                Runnable command = new Runnable() {
                    @Override
                    public void run() {
                        if (update) {
                            requestMapUpdate();
                        }
                        view.requestRender();
                    }
                };
                // From the main thread the request is queued to the GL thread; from any other
                // thread it runs at once.
                if (ThreadUtils.isMainThread()) {
                    runOnGlThread(command);
                } else {
                    command.run();
                }
            }
        };
        glContext.setCameraListener(this);
        // Made once and kept across surface recreations; without a style it is built from fixed
        // numeric arguments.
        if (maskLayer == null) {
            if (style == null) {
                maskLayer = new BackgroundOverlay(glContext, 0.1f, 0.4f, 0.5f);
            } else {
                maskLayer = new BackgroundOverlay(glContext, style.getMapBackgroundImage(), style.getBackgroundColor());
            }
        }
        //清空底层颜色缓冲区。
        maskLayer.applyClearColor();

        // 设置混合,透明
        GLES20.glEnable(GLES20.GL_BLEND);
        // Standard alpha blending: a source with alpha 0.25 keeps 25% of its color and 75% of what
        // was already drawn.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        if (initListener != null) {
            // initCompleted is set only when a listener is registered; the listener is called
            // through a post to the view.
            initCompleted.compareAndSet(false, true);
            view.postIfActive(new Runnable() {
                @Override
                public void run() {
                    initListener.onInitializeCompleted();
                }
            });
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Called on the main thread when the surface exists again; wakes every thread waiting on
        // the pause.
        synchronized (lock) {//重要
            try {
                paused.compareAndSet(true, false);
                lock.notifyAll();
            } catch (Exception we) {
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // From here on, GL requests from other threads than the main and GL threads block until
        // the surface is created again.
        paused.compareAndSet(false, true);
    }
}
