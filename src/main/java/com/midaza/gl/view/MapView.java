package com.midaza.gl.view;

import android.content.Context;
import android.view.ViewGroup;

import com.midaza.gl.MapEngine;
import com.midaza.gl.camera.CameraAnimCallback;
import com.midaza.gl.camera.CameraUpdate;
import com.midaza.gl.data.model.PlanarGraph;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.overlay.OverlayCell;
import com.midaza.gl.overlay.OverlayController;
import com.midaza.gl.view.event.OnFloorChangeListener;
import com.midaza.gl.view.event.OnInitEvent;
import com.midaza.gl.widget.IMapUIController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The public map view: hands each map operation to its protected counterpart in MapSurfaceView,
 * owns the overlay controller, tells floor-change listeners when a floor's graph is drawn (begin)
 * and when its layers are ready (end), and keeps the UI controller's widgets in step with the
 * camera and the floor shown.
 */
public class MapView extends MapSurfaceView {

    private final OverlayController overlayController = new OverlayController(this);
    private final List<OnFloorChangeListener> floorChangeListeners = new CopyOnWriteArrayList<>();
    private IMapUIController mapUIController;

    public MapView(Context context) {
        super(MapEngine.DEFAULT_STYLE_NAME, context);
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
     * posted once the graph is taken, that is, when the draw queued just before succeeded.
     */
    public void drawPlanarGraph(final PlanarGraph graph, PlanarGraph f0Graph) {
        if (graph == null || isGraphPending.get()) {
            return;
        }
        updateGraph(graph, f0Graph, false);
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (isGraphPending.get()) {
                    postIfActive(new Runnable() {
                        @Override
                        public void run() {
                            for (OnFloorChangeListener listener : floorChangeListeners) {
                                listener.onFloorChangedBegin(graph.getFloorId());
                            }
                            if (mapUIController != null) {
                                mapUIController.updateCurrentFloor(graph.getFloorId());
                            }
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
        return getCurrentFloorId2();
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

    public void setLayerVisibility(String layerName, boolean visible) {
        setLayerVisible(layerName, visible);
    }

    public void animateCamera(CameraUpdate update, int duration, CameraAnimCallback callback) {
        animateCamera2(update, duration, callback);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera2(update, MapEngine.ANIMATION_DURATION, null);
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
        setSurfaceOffset(x, y);
    }

    public Coordinate screenCoordinate2WorldCoordinate(float x, float y) {
        return toMapCoordinate(x, y);
    }

    public Coordinate worldCoordinate2ScreenCoordinate(Coordinate coordinate) {
        return toWorldCoordinate(coordinate);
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
     * Each camera change turns the compass and resizes the scale bar.
     */
    @Override
    protected void onInvalidate() {
        if (mapUIController != null) {
            mapUIController.updateRotate(getRotate());
            mapUIController.updateScale(getZoom());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        overlayController.destroy();
    }
}
