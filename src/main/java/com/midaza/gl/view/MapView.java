package com.midaza.gl.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;

import com.midaza.gl.MapEngine;
import com.midaza.gl.camera.CameraAnimCallback;
import com.midaza.gl.camera.CameraUpdate;
import com.midaza.gl.data.model.PlanarGraph;
import com.midaza.gl.gestures.event.OnDoubleTapListener;
import com.midaza.gl.gestures.event.OnLongPressListener;
import com.midaza.gl.gestures.event.OnMapMoveListener;
import com.midaza.gl.gestures.event.OnSingleTapListener;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.layer.ModelLayer;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.option.ModelRenderOption;
import com.midaza.gl.overlay.OverlayCell;
import com.midaza.gl.overlay.OverlayController;
import com.midaza.gl.plugin.IModelLoader;
import com.midaza.gl.render.NamedLayer;
import com.midaza.gl.util.StringUtils;
import com.midaza.gl.view.event.OnFloorChangeListener;
import com.midaza.gl.view.event.OnInitEvent;
import com.midaza.gl.view.event.OnMapRotateChangedListener;
import com.midaza.gl.view.event.OnMapScaleChangedListener;
import com.midaza.gl.view.event.OnMapSkewChangedListener;
import com.midaza.gl.widget.IMapUIController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The public map view: hands each map operation to its protected counterpart in MapSurfaceView,
 * owns the overlay controller, tells floor-change listeners when a floor's graph is drawn (begin)
 * and when its layers are ready (end), and keeps the UI controller's widgets in step with the
 * camera and the floor shown. Touch goes through a GestureDetector and a ScaleGestureDetector: a
 * drag pans, a pinch zooms, two fingers turning rotate, and the gesture listeners hear taps, long
 * presses, double taps and moves; the camera listeners hear each change of bearing, zoom and tilt.
 */
public class MapView extends MapSurfaceView {

    private final OverlayController overlayController = new OverlayController(this);
    private final List<OnFloorChangeListener> floorChangeListeners = new CopyOnWriteArrayList<>();
    private IMapUIController mapUIController;
    private OnSingleTapListener singleTapListener = OnSingleTapListener.DEFAULT;
    private OnDoubleTapListener doubleTapListener = OnDoubleTapListener.DEFAULT;
    private OnLongPressListener longPressListener = OnLongPressListener.DEFAULT;
    private OnMapMoveListener mapMoveListener = OnMapMoveListener.DEFAULT;
    private OnMapRotateChangedListener rotateChangedListener = OnMapRotateChangedListener.DEFAULT;
    private OnMapScaleChangedListener scaleChangedListener = OnMapScaleChangedListener.DEFAULT;
    private OnMapSkewChangedListener skewChangedListener = OnMapSkewChangedListener.DEFAULT;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;
    /**
     * Set by a drag's first scroll, cleared when its last finger lifts.
     */
    private boolean moving = false;
    /**
     * The screen angle of the line between two fingers at the last move, NaN when not two.
     */
    private double twistAngle = Double.NaN;
    /**
     * The bearing, zoom and tilt that onInvalidate last saw.
     */
    private double lastRotate = 0;
    private double lastZoom = 0;
    private float lastSkew = 0;

    public MapView(Context context) {
        this(MapEngine.DEFAULT_STYLE_NAME, context);
    }

    /**
     * A map drawn with the style that MapEngine.loadStyle loaded under styleId.
     */
    public MapView(String styleId, Context context) {
        this(styleId, context, null);
    }

    public MapView(String styleId, Context context, AttributeSet attrs) {
        super(styleId, context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            /**
             * The distances run from the new point back to the last one; the map follows the finger.
             */
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!moving) {
                    moving = true;
                    mapMoveListener.onMoveBegin();
                }
                panBy(-distanceX, -distanceY);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                singleTapListener.onSingleTap(MapView.this, e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                longPressListener.onLongPress(MapView.this, e.getX(), e.getY());
            }

            /**
             * Zooms in by halving the camera distance unless the listener handled the double tap.
             */
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!doubleTapListener.onDoubleTap(MapView.this, e.getX(), e.getY())) {
                    zoomBy((float) (getZoom() / 2));
                }
                return true;
            }
        });
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            /**
             * Fingers spread by a factor bring the camera that factor closer.
             */
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy((float) (getZoom() * (1 - 1 / detector.getScaleFactor())));
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // Two fingers turning turn the map with them.
        if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 2) {
            double angle = Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
            if (!Double.isNaN(twistAngle)) {
                rotateBy((float) Math.IEEEremainder(angle - twistAngle, 360));
            }
            twistAngle = angle;
        } else if (action != MotionEvent.ACTION_MOVE) {
            twistAngle = Double.NaN;
        }
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && moving) {
            moving = false;
            mapMoveListener.onMoveEnd();
        }
        return true;
    }

    public void setOnSingleTapListener(OnSingleTapListener listener) {
        singleTapListener = listener != null ? listener : OnSingleTapListener.DEFAULT;
    }

    public void setOnDoubleTapListener(OnDoubleTapListener listener) {
        doubleTapListener = listener != null ? listener : OnDoubleTapListener.DEFAULT;
    }

    public void setOnLongPressListener(OnLongPressListener listener) {
        longPressListener = listener != null ? listener : OnLongPressListener.DEFAULT;
    }

    public void setOnMapMoveListener(OnMapMoveListener listener) {
        mapMoveListener = listener != null ? listener : OnMapMoveListener.DEFAULT;
    }

    public void setOnMapRotateChangedListener(OnMapRotateChangedListener listener) {
        rotateChangedListener = listener != null ? listener : OnMapRotateChangedListener.DEFAULT;
    }

    public void setOnMapScaleChangedListener(OnMapScaleChangedListener listener) {
        scaleChangedListener = listener != null ? listener : OnMapScaleChangedListener.DEFAULT;
    }

    public void setOnMapSkewChangedListener(OnMapSkewChangedListener listener) {
        skewChangedListener = listener != null ? listener : OnMapSkewChangedListener.DEFAULT;
    }

    public void setLimitRatio(float ratio) {
        zoomFactor = ratio;
    }

    public void setInitEvent(OnInitEvent event) {
        setOnInitListener(event);
    }

    public boolean checkInitCompleted() {
        return isReady();
    }

    /**
     * The camera keeps its place across floors; the renderer fits it to the first graph. Begin is
     * posted once the graph is taken, that is, when the renderer shows its floor after the draw
     * queued just before (its layers, and so the end, may be ready by then).
     */
    public void drawPlanarGraph(final PlanarGraph graph, PlanarGraph f0Graph) {
        if (graph == null || isGraphPending.get()) {
            return;
        }
        updateGraph(graph, f0Graph, false);
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (StringUtils.equals(getRendererFloorId(), graph.getFloorId())) {
                    postIfActive(new Runnable() {
                        @Override
                        public void run() {
                            for (OnFloorChangeListener listener : floorChangeListeners) {
                                listener.onFloorChangedBegin(graph.getFloorId());
                            }
                            if (mapUIController != null) {
                                mapUIController.updateCurrentFloor(graph.getFloorId());
                            }
                            // overlays show only on their floor
                            overlayController.refresh();
                        }
                    });
                }
            }
        });
    }

    /**
     * The renderer's layers-ready report; it ends a floor change only when a graph was pending.
     */
    @Override
    protected void clearGraphPending() {
        boolean pending = isGraphPending.get();
        super.clearGraphPending();
        if (pending) {
            for (OnFloorChangeListener listener : floorChangeListeners) {
                listener.onFloorChangedEnd(getCurrentFloorId());
            }
        }
    }

    public String getCurrentFloorId() {
        return getRendererFloorId();
    }

    public void addOnFloorChangeListener(OnFloorChangeListener listener) {
        if (listener != null) {
            floorChangeListeners.add(listener);
        }
    }

    public void addNavigationLineFeature(FeatureCollection collection) {
        for (Feature feature : collection.getFeatures()) {
            setNavigationRoute(feature, "default");
        }
    }

    public void clearAllNavigationLineFeature() {
        clearNavigation();
    }

    /**
     * Places a 3-D model on the map through the layer named modelLayer; false while that layer is
     * not there yet, else what ModelLayer.addModel returns.
     */
    public boolean addModel(IModelLoader.FileType fileType, String path, String fileName, ModelRenderOption option) {
        NamedLayer layer = findLayer("modelLayer");
        return layer instanceof ModelLayer && ((ModelLayer) layer).addModel(fileType, path, fileName, option);
    }

    public void setLayerVisibility(String layerName, boolean visible) {
        setLayerVisible(layerName, visible);
    }

    public void animateCamera(CameraUpdate update, int duration, CameraAnimCallback callback) {
        animateCameraOnGlThread(update, duration, callback);
    }

    public void animateCamera(CameraUpdate update) {
        animateCameraOnGlThread(update, MapEngine.ANIMATION_DURATION, null);
    }

    /**
     * The camera's bearing in degrees, in [0, 360).
     */
    public double getRotate() {
        return getDefaultCamera().getBearingAngle();
    }

    /**
     * The camera's distance to its target, in the units of CameraUpdateFactory.zoom.
     */
    @Override
    public double getZoom() {
        return super.getZoom();
    }

    /**
     * Places the logo's top-left corner at screen pixel x, y.
     */
    public void setLogoPosition(float x, float y) {
        moveLogoTo(x, y);
    }

    public Coordinate screenCoordinate2WorldCoordinate(float x, float y) {
        return toMapCoordinate(x, y);
    }

    public Coordinate worldCoordinate2ScreenCoordinate(Coordinate coordinate) {
        return toScreenCoordinate(coordinate);
    }

    public void setOverlayContainer(ViewGroup container) {
        overlayController.setContainer(container);
    }

    public void addOverlay(OverlayCell cell) {
        overlayController.addCell(cell);
    }

    public void removeOverlay(OverlayCell cell) {
        overlayController.removeCell(cell);
    }

    public void refreshOverlay() {
        overlayController.refresh();
    }

    public void setMapUIController(IMapUIController controller) {
        mapUIController = controller;
        controller.bindMapView(this);
    }

    /**
     * Each camera change tells the camera listeners what changed, turns the compass, resizes the
     * scale bar and moves the overlays.
     */
    @Override
    protected void onInvalidate() {
        double rotate = getRotate();
        double zoom = getZoom();
        float skew = getDefaultCamera().getTiltAngle();
        if (rotate != lastRotate) {
            lastRotate = rotate;
            rotateChangedListener.onMapRotateChanged(rotate);
        }
        if (zoom != lastZoom) {
            lastZoom = zoom;
            scaleChangedListener.onMapScaleChanged(zoom);
        }
        if (skew != lastSkew) {
            lastSkew = skew;
            skewChangedListener.onMapSkewChanged(skew);
        }
        if (mapUIController != null) {
            mapUIController.updateRotate(rotate);
            mapUIController.updateScale(zoom);
        }
        overlayController.refresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        overlayController.destroy();
    }
}
