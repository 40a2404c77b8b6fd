/*
 * Builds a map widget in a FrameLayout: a MapView at the bottom, an overlay container above it,
 * and a layer of compass, floor, scale and zoom controls on top. Once the MapView reports it is
 * initialized, loadMap fetches a building's floor list, binds it to the floor picker and picks a
 * floor. loadFloor then optionally fetches a second graph to pass alongside before drawFloor
 * requests and draws the chosen floor. A lazily created navigation manager, the location marker
 * and the floor-change listener share the stored position and azimuth, so routes and the marker
 * are redrawn whenever the floor changes. Lifecycle calls are forwarded to the MapView.
 */
package com.midaza.gl.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.midaza.gl.MapEngine;
import com.midaza.gl.camera.CameraUpdateFactory;
import com.midaza.gl.data.CallBack;
import com.midaza.gl.data.IDataSource;
import com.midaza.gl.data.model.FloorDataModel;
import com.midaza.gl.data.model.PlanarGraph;
import com.midaza.gl.util.StringUtils;
import com.midaza.gl.util.DensityUtil;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.maps.listener.OnMapReadyListener;
import com.midaza.gl.maps.listener.OnMidazaErrorListener;
import com.midaza.gl.maps.listener.OnRouteRequestListener;
import com.midaza.gl.maps.marker.SimpleLocationMarker;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.navigation.INavigateManager;
import com.midaza.gl.navigation.NavigateFactory;
import com.midaza.gl.navigation.entity.NaviInfo;
import com.midaza.gl.navigation.entity.NodeInfo;
import com.midaza.gl.navigation.exception.NavigateException;
import com.midaza.gl.navigation.listener.OnNavigateRequestListener;
import com.midaza.gl.navigation.listener.OnNavigateUpdateListener;
import com.midaza.gl.view.MapView;
import com.midaza.gl.view.event.OnFloorChangeListener;
import com.midaza.gl.view.event.OnInitEvent;
import com.midaza.gl.widget.ICompassView;
import com.midaza.gl.widget.IFloorView;
import com.midaza.gl.widget.IMapUIController;
import com.midaza.gl.widget.IScaleView;
import com.midaza.gl.widget.IZoomView;
import com.midaza.gl.widget.impl.CompassView;
import com.midaza.gl.widget.impl.FloorView;
import com.midaza.gl.widget.impl.MapUIController;
import com.midaza.gl.widget.impl.ScaleView;
import com.midaza.gl.widget.impl.ZoomView;

import java.util.Collections;
import java.util.List;

/**
 * The type Midaza.
 */
public class Midaza extends FrameLayout {

    /**
     * Created in the constructor before any other view, because the overlay container and UI
     * controller setup both call into it.
     */
    private MapView mapView; //地图控制器

    /**
     * Starts as an empty list and is replaced by each successful loadMap response; switchFloor
     * only accepts floor ids found in this list.
     */
    private List<FloorDataModel> floorModels = Collections.emptyList(); //楼层
    private IDataSource dataSource; //数据源

    private SimpleLocationMarker locationMarker; //导航定位
    private LinearLayout overlayContainer;

    /**
     * Stays null until the first updateLocation call; the floor-change listener and the marker
     * animation callback do nothing with it while null.
     */
    private Position position = null; //当前位置
    /**
     * Stored by updatemAzimuth and forwarded to the navigation manager with every position update.
     */
    private float azimuth = 0; //方位角
    /**
     * Read by getLocationMarker, which adds the marker overlay only while this is true, and by
     * updateLocation, which skips marker animation when it is false.
     */
    private boolean locationMarkerEnabled = true; //定位图标是否可见

    private INavigateManager navigateManager; //导航控制器
    /**
     * Passed as the zoom argument of the camera move in onNavigateUpdate.
     */
    private double navigateZoomLevel = 2.0D; //导航时放大的比例
    /**
     * When false, navigation updates no longer move the camera.
     */
    private boolean dynamicNavigateEnabled = true;//是否在导航时放大地图
    /**
     * Checked by loadFloor each time it runs, so changing it affects only later floor loads.
     */
    private boolean f0PlanarGraphEnabled = true; //是否加载F0地图作为背景地图

    private RelativeLayout controlLayout;
    private ICompassView compassView;
    private IScaleView scaleView;
    private IFloorView floorView;
    private IZoomView zoomView;

    private MapUIController mapUIController;
    /**
     * Null by default, so onInitializeCompleted skips the callback until a listener is set.
     */
    private OnMapReadyListener mapReadyListener = null;
    /**
     * Never null: the setter falls back to DEFAULT, so the failure paths call it without a null
     * check.
     */
    private OnMidazaErrorListener errorListener = OnMidazaErrorListener.DEFAULT;
    /**
     * This and the two navigation listeners below are built once by their getters and then reused,
     * so each registration receives the same instance.
     */
    private OnFloorChangeListener floorChangeListener;

    private OnNavigateUpdateListener navigateUpdateListener;
    private OnNavigateRequestListener navigateRequestListener;
    private OnRouteRequestListener routeRequestListener;

    /**
     * Instantiates a new Midaza.
     *
     * @param context the context
     */
    public Midaza(@NonNull final Context context) {
        // Delegates with null attributes, so both constructors run the same setup.
        this(context, null);
    }

    /**
     * Instantiates a new Midaza.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public Midaza(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        // The data source must exist before any load call, and initMapView must run before
        // initViews, since the overlay container and UI controller are attached to the MapView.
        super(context, attrs);
        dataSource = MapEngine.createDataSource();
        initMapView();
        initViews();
    }

    private void initMapView() {
        mapView = new MapView(getContext());
        // Sets the MapView's limit ratio to 0.8.
        mapView.setLimitRatio(0.8f);
        mapView.addOnFloorChangeListener(getOnFloorChangeListener());
        mapView.setInitEvent(new OnInitEvent() {
            @Override
            public void onInitializeCompleted() {
                // Runs once initialization completes, when the view's size is known; with a 1080
                // px wide view at density 3, 80 dp is 240 px, so the logo x is 840.
                mapView.setLogoPosition(mapView.getWidth()
                                - DensityUtil.dp2px(getContext(), 80f),
                        mapView.getHeight()
                                - DensityUtil.dp2px(getContext(), 25f));
                // This callback is the earliest point at which loadMap succeeds, since loadMap
                // checks checkInitCompleted.
                if (mapReadyListener != null) {
                    mapReadyListener.onMapReady(mapView);
                }
            }
        });
        // Added first, so FrameLayout draws it under the overlay container and the control layout
        // added later.
        addView(mapView);
    }

    /**
     * Fetches the floor's graph and draws it together with f0Graph, which may be null when no such
     * graph was loaded.
     */
    private void drawFloor(final PlanarGraph f0Graph, final String floorId) {
        dataSource.requestPlanarGraph(floorId, new CallBack<PlanarGraph>() {
            @Override
            public void onFailure(Exception e) {
                // A failed floor request is reported to the error listener and nothing is drawn.
                errorListener.onRequestMapDataFailure(e);
            }

            @Override
            public void onResponse(PlanarGraph result) {
                mapView.drawPlanarGraph(result, f0Graph);
            }
        });
    }


    /**
     * Chooses whether to fetch an extra graph before drawing the requested floor.
     */
    private void loadFloor(final String floorId) {
        if (f0PlanarGraphEnabled) {
            // Keeps the first six characters of the floor id and appends "F00"; for "ABC123F02"
            // this gives "ABC123F00". An id shorter than six characters makes substring throw
            // StringIndexOutOfBoundsException.
            String f0FloorId = floorId.substring(0, 6) + "F00";
            dataSource.requestPlanarGraph(f0FloorId, new CallBack<PlanarGraph>() {
                @Override
                public void onFailure(Exception e) {
                    // If the extra graph cannot be loaded, the requested floor is still drawn,
                    // just without it.
                    drawFloor(null, floorId);
                }

                @Override
                public void onResponse(PlanarGraph result) {
                    drawFloor(result, floorId);
                }
            });
        } else drawFloor(null, floorId);
    }

    /**
     * Does nothing for an empty or null list or when no floor view is registered, leaving any
     * earlier binding in place.
     */
    private void bindFloorModels(List<FloorDataModel> data) {
        if (data == null || data.size() == 0) return;
        if (mapUIController.getFloorView() == null) return;
        mapUIController.getFloorView().setFloorModels(data);
        mapUIController.getFloorView().setOnItemClickListener(
                new IFloorView.OnItemClickListener() {
                    @Override
                    public void onItemClick(String currentSelectedId, String itemId) {
                        // Clicking the floor already selected is ignored; otherwise navigation is
                        // paused, the picker is refreshed and the new floor is loaded.
                        if (!StringUtils.isEqual(currentSelectedId, itemId)) {
                            getNavigateManager().pause(false, 0);
                            if (mapUIController.getFloorView() != null)
                                mapUIController.getFloorView().refresh(itemId);
                            loadFloor(itemId);
                        }
                    }
                });
    }

    /**
     * Order matters: initUIController registers the widgets that initControls creates.
     */
    private void initViews() {
        initOverlayContainer();
        initControls();
        initUIController();
    }

    private void initOverlayContainer() {
        overlayContainer = new LinearLayout(getContext());
        // The MapView is given the container to hold its overlays, and the container is added
        // above the map.
        mapView.setOverlayContainer(overlayContainer);
        addView(overlayContainer);
    }

    private void initControls() {
        // Values are converted from dp to pixels, so spacing stays the same physical size on any
        // screen density.
        int margin = DensityUtil.dp2px(getContext(), 12f);
        int scaleLeftMargin = DensityUtil.dp2px(getContext(), 56f);

        compassView = new CompassView(getContext());
        floorView = new FloorView(getContext());
        scaleView = new ScaleView(getContext());
        zoomView = new ZoomView(getContext());

        // The widget interfaces are cast to View, so each implementation must be an Android View
        // or this cast throws ClassCastException.
        View compassTarget = (View) compassView;
        int size = DensityUtil.dp2px(getContext(), 36f);
        RelativeLayout.LayoutParams compassParam = new RelativeLayout.LayoutParams(size, size);
        compassParam.setMargins(margin, margin, 0, 0);

        View floorTarget = (View) floorView;
        RelativeLayout.LayoutParams floorParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        floorParam.setMargins(margin, 0, 0, margin);
        floorParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        floorParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        View scaleTarget = (View) scaleView;
        RelativeLayout.LayoutParams scaleParam = new RelativeLayout.LayoutParams(
                DensityUtil.dp2px(getContext(), 80f), DensityUtil.dp2px(getContext(), 30f));
        // Uses a 56 dp left margin so the scale bar sits at the bottom to the right of the floor
        // picker, which uses the plain 12 dp margin.
        scaleParam.setMargins(scaleLeftMargin, 0, 0, margin);
        scaleParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        View zoomTarget = (View) zoomView;
        RelativeLayout.LayoutParams zoomParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        zoomParam.setMargins(0, 0, margin, margin);
        zoomParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        zoomParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        controlLayout = new RelativeLayout(getContext());
        controlLayout.addView(compassTarget, compassParam);

        controlLayout.addView(floorTarget, floorParam);

        controlLayout.addView(scaleTarget, scaleParam);

        controlLayout.addView(zoomTarget, zoomParam);
        // Added last, so the controls draw above both the map and the overlays.
        addView(controlLayout);
    }

    /**
     * Links the controller to the MapView and registers the four widgets; bindFloorModels and the
     * floor click handler reach the floor picker through it.
     */
    private void initUIController() {
        mapUIController = new MapUIController();
        mapView.setMapUIController(mapUIController);
        mapUIController.setCompassView(compassView);
        mapUIController.setFloorView(floorView);
        mapUIController.setScaleView(scaleView);
        mapUIController.setZoomView(zoomView);
    }

    /**
     * Creates the marker on first use, and on every call adds it to the MapView overlays while the
     * marker is enabled.
     */
    private SimpleLocationMarker getLocationMarker() {
        if (locationMarker == null) {
            locationMarker = new SimpleLocationMarker(getContext());
            locationMarker.setOnLocationMarkAnimListener(new SimpleLocationMarker.OnLocationMarkAnimListener() {
                @Override
                public void onAnimFrame(Coordinate target) {
                    // Each animation frame passes the interpolated coordinate to the navigation
                    // manager while navigating, so guidance follows the animated marker rather
                    // than only its final point.
                    if (position != null && getNavigateManager().isNavigating())
                        getNavigateManager().updatePosition(position.floorId, target.x, target.y, azimuth);
                    mapView.refreshOverlay();
                }
            });
        }
        if (locationMarkerEnabled)
            mapView.addOverlay(locationMarker);
        return locationMarker;
    }

    /**
     * Clear cache.
     */
    public void clearCache() {
        // Delegates to the data source's clearCache.
        if (dataSource != null) dataSource.clearCache();
    }

    /**
     * Clear navigate route.
     */
    public void clearNavigateRoute() {
        if (mapView != null) {
            // Removes all navigation line features from the map.
            mapView.clearAllNavigationLineFeature();
        }
    }

    /**
     * Disable f 0 planar graph.
     */
    public void disableF0PlanarGraph() {
        // Makes later loadFloor calls skip the extra graph request.
        f0PlanarGraphEnabled = false;
    }

    /**
     * Enable dynamic navigate.
     *
     * @param enabled the enabled
     */
    public void enableDynamicNavigate(boolean enabled) {
        this.dynamicNavigateEnabled = enabled;
    }

    /**
     * Enable f 0 planar graph.
     */
    public void enableF0PlanarGraph() {
        f0PlanarGraphEnabled = true;
    }

    /**
     * Enable location marker.
     *
     * @param enable the enable
     */
    public void enableLocationMarker(boolean enable) {
        // false removes the marker at once; true adds it back at the next location or azimuth
        // update.
        locationMarkerEnabled = enable;
        if (locationMarker != null && !enable) mapView.removeOverlay(locationMarker);
    }

    /**
     * Gets current floor id.
     *
     * @return the current floor id
     */
    public String getCurrentFloorId() {
        // Returns an empty string rather than null when no MapView exists.
        return mapView != null ? mapView.getCurrentFloorId() : "";
    }

    /**
     * Gets floor models.
     *
     * @return the floor models
     */
    public List<FloorDataModel> getFloorDataModels() {
        return floorModels;
    }

    /**
     * Gets map ui controller.
     *
     * @return the map ui controller
     */
    public IMapUIController getMapUIController() {
        return mapUIController;
    }

    /**
     * Gets map view.
     *
     * @return the map view
     */
    public MapView getMapView() {
        return mapView;
    }

    /**
     * Gets navigate manager.
     *
     * @return the navigate manager
     */
    public INavigateManager getNavigateManager() {
        // Built on first use with the engine's app key, and both listeners are attached once at
        // creation.
        if (navigateManager == null) {
            navigateManager = NavigateFactory.createNavigateManager(MapEngine.appKey());
            navigateManager.setNavigateRequestListener(getNavigateRequestListener());
            navigateManager.addNavigateUpdateListener(getNavigateUpdateListener());
        }
        return navigateManager;
    }

    private OnNavigateRequestListener getNavigateRequestListener() {
        if (navigateRequestListener == null) {
            navigateRequestListener = new OnNavigateRequestListener() {
                @Override
                public void onRequestFailed(NavigateException e) {
                    if (routeRequestListener != null) routeRequestListener.onRequestFailed(e);
                }

                @Override
                public void onRequestSucceed() {
                    if (mapView != null) {
                        FeatureCollection featureCollection = getNavigateManager().getRouteByFloorId(mapView.getCurrentFloorId());
                        if (featureCollection != null) mapView.addNavigationLineFeature(featureCollection);
                    }
                    if (routeRequestListener != null) routeRequestListener.onRequestSucceed();

                }
            };
        }
        return navigateRequestListener;
    }

    private OnNavigateUpdateListener getNavigateUpdateListener() {
        if (navigateUpdateListener == null) {
            navigateUpdateListener = new OnNavigateUpdateListener() {
                @Override
                public void onNavigateUpdate(NaviInfo naviInfo) {
                    // The camera follows only while dynamic navigation is on, navigation is active
                    // and not paused, and the update belongs to the floor being shown.
                    if (mapView != null && naviInfo != null && dynamicNavigateEnabled && getNavigateManager().isNavigating()
                            && !getNavigateManager().isPause()
                            && naviInfo.getFloorId().equals(mapView.getCurrentFloorId())) {
                        // Centers on the original coordinate at navigateZoomLevel, passes 60.0 as
                        // the next argument, rotates by the negated angle of the adsorbed part (0
                        // when there is none) and animates for 1000.
                        mapView.animateCamera(CameraUpdateFactory.newTargetZoom(new Coordinate(naviInfo.getOriginalX(), naviInfo.getOriginalY()),
                                navigateZoomLevel, 60.0,
                                naviInfo.getAdsorbPart() != null ? -naviInfo.getAdsorbPart().getAngle() : 0), 1000, null);
                    }
                }

                @Override
                public void onMockPosition(NodeInfo nodeInfo) {
                    // Mock positions go through updateLocation with switchFloor set to true, so a
                    // simulated route that changes floor also changes the displayed floor.
                    updateLocation(nodeInfo.getFloorId(), true, nodeInfo.getX(), nodeInfo.getY());
                }

                @Override
                public void onPauseNavi() {
                }

                @Override
                public void onResumeNavi() {
                }
            };
        }
        return navigateUpdateListener;
    }

    /**
     * Runs when a floor starts to change, which is how a freshly loaded floor gets its route line
     * and the location marker.
     */
    private OnFloorChangeListener getOnFloorChangeListener() {
        if (floorChangeListener == null) {
            floorChangeListener = new OnFloorChangeListener() {

                @Override
                public void onFloorChangedBegin(String floorID) {
                    if (mapView != null) {
                        // Draws whatever route segment the navigation manager holds for the new
                        // floor, if any.
                        FeatureCollection featureCollection = getNavigateManager().getRouteByFloorId(floorID);
                        if (featureCollection != null) {
                            mapView.addNavigationLineFeature(featureCollection);
                        }
                        // Re-places the marker at the stored position without animation; update
                        // receives the stored floor id, which may differ from the floor being
                        // loaded.
                        if (position != null) {
                            getLocationMarker().update(position.floorId, new Coordinate(position.x, position.y));
                            mapView.refreshOverlay();
                        }
                    }
                }

                @Override
                public void onFloorChangedEnd(String floorID) {

                }
            };
        }
        return floorChangeListener;
    }

    /**
     * On resume.
     */
    public void onResume() {
        if (mapView != null) mapView.onResume();
    }

    /**
     * On destroy.
     */
    public void onDestroy() {
        if (mapView != null) mapView.onDestroy();
        dataSource.cancelAll();
        if (navigateManager != null) navigateManager.destroy();
    }

    /**
     * On low memory.
     */
    public void onLowMemory() {
        if (mapView != null) mapView.onLowMemory();
    }

    /**
     * On pause.
     */
    public void onPause() {
        if (mapView != null) mapView.onPause();
    }

    /**
     * Load map.
     *
     * @param buildingId the building id
     */
    public void loadMap(String buildingId) {
        loadMap(buildingId, null);
    }


    /**
     * Load map.
     *
     * @param buildingId     the building id
     * @param defaultFloorId the default floor id
     */
    public void loadMap(final String buildingId, final String defaultFloorId) {
        // Floor data is requested only after the MapView has finished initializing; otherwise an
        // error is logged and nothing loads.
        if (mapView != null && mapView.checkInitCompleted()) {
            dataSource.requestFloorWithBuilding(buildingId, new CallBack<List<FloorDataModel>>() {
                @Override
                public void onFailure(Exception e) {
                    errorListener.onRequestMapDataFailure(e);
                }

                @Override
                public void onResponse(List<FloorDataModel> result) {
                    // The floor list is stored and bound to the picker before a floor is chosen.
                    floorModels = result;
                    bindFloorModels(result);
                    String defaultId = defaultFloorId;

                    // Without a caller-supplied id, the first floor flagged as default is used,
                    // and failing that the first floor in the list.
                    if (StringUtils.isEmpty(defaultId)) {
                        for (FloorDataModel model : result) {
                            if (model.isDefaultFloor()) {
                                defaultId = model.getFloorId();
                                break;
                            }
                        }
                        if (StringUtils.isEmpty(defaultId))
                            defaultId = result.get(0).getFloorId();
                    }
                    loadFloor(defaultId);
                }
            });
        } else
            Log.e("Midaza", "loadMap: MapView initialize Renderer Context is no Completed.Place Try Call setOnMapReadyListener.");
    }


    /**
     * Request route.
     *
     * @param startX       the start x
     * @param startY       the start y
     * @param startFloorId the start floor id
     * @param endX         the end x
     * @param endY         the end y
     * @param endFloorId   the end floor id
     */
    public void requestRoute(double startX, double startY, String startFloorId,
                             double endX, double endY, String endFloorId) {
        // Results arrive through the navigation request listener, which draws the route for the
        // current floor and notifies the route request listener.
        getNavigateManager().requestRoute(startX, startY, startFloorId, endX, endY, endFloorId);
    }

    /**
     * Sets location marker image.
     *
     * @param bitmap the bitmap
     */
    public void setLocationMarkerImage(Bitmap bitmap) {
        // Null or recycled bitmaps are ignored, so the marker keeps its current image.
        if (bitmap != null && !bitmap.isRecycled())
            getLocationMarker().setImageBitmap(bitmap);
    }

    /**
     * Sets navigate layer visible.
     *
     * @param b whether the navigation layer is visible
     */
    public void setNavigateLayerVisible(boolean b) {
        // Toggles the map layer named "navigationLayer".
        if(mapView!=null) mapView.setLayerVisibility("navigationLayer",b);
    }

    /**
     * Sets navigate zoom level.
     *
     * @param scale the scale
     */
    public void setNavigateZoomLevel(double scale) {
        this.navigateZoomLevel = scale;
    }

    /**
     * Sets on map ready listener.
     *
     * @param listener the listener
     */
    public void setOnMapReadyListener(OnMapReadyListener listener) {
        this.mapReadyListener = listener;
    }

    /**
     * Sets on midaza error listener.
     *
     * @param listener the listener
     */
    public void setOnMidazaErrorListener(OnMidazaErrorListener listener) {
        // Passing null restores the DEFAULT listener instead of storing null.
        this.errorListener = listener != null ? listener : OnMidazaErrorListener.DEFAULT;
    }

    /**
     * Sets on route request listener.
     *
     * @param routeRequestListener the route request listener
     */
    public void setOnRouteRequestListener(OnRouteRequestListener routeRequestListener) {
        // May be null, in which case route request results are simply not forwarded.
        this.routeRequestListener = routeRequestListener;
    }

    /**
     * Switch floor.
     *
     * @param targetFloorId the target floor id
     */
    public void switchFloor(String targetFloorId) {
        // An empty or null id throws NullPointerException; an id not found in the loaded floors,
        // or having no floors loaded, is reported to the error listener instead of throwing.
        if (StringUtils.isEmpty(targetFloorId))
            throw new NullPointerException("Could't not switchFloor: null.");

        if (floorModels != null && floorModels.size() != 0) {
            for (FloorDataModel model : floorModels) {
                if (StringUtils.isEqual(model.getFloorId(), targetFloorId)) {
                    loadFloor(targetFloorId);
                    return;
                }
            }
            errorListener.onRequestMapDataFailure(new IllegalArgumentException("Could't not switchFlor :" + targetFloorId + " ,current building No the floor"));
        } else errorListener.onRequestMapDataFailure(new IllegalArgumentException("FloorData is null."));
    }

    /**
     * Update location.
     *
     * @param floorID            the floor id
     * @param switchFloor        the switch floor
     * @param x                  the x
     * @param y                  the y
     */
    public void updateLocation(String floorID, boolean switchFloor, double x, double y) {
        // The position is stored first, even when nothing is drawn, so a later floor change can
        // place the marker from it.
        position = new Position(floorID, x, y);
        // For another floor, the map moves only when switchFloor is true; the marker is then
        // placed by the floor-change listener.
        if (!StringUtils.isEqual(mapView.getCurrentFloorId(), floorID)) {
            if (switchFloor) loadFloor(floorID);
        } else {
            // If the marker is already on this floor it is animated, for the navigation manager's
            // time duration while navigating and 1000 otherwise; if it was on another floor it
            // jumps straight to the point and the navigation position is updated at once.
            if (StringUtils.isEqual(getLocationMarker().getFloorId(), floorID)) {
                if (locationMarkerEnabled)
                    getLocationMarker().animTo(
                            new Coordinate(x, y), getNavigateManager().isNavigating() ? getNavigateManager().getTimeDuration() : 1000);
            } else {
                getLocationMarker().update(floorID, new Coordinate(x, y));
                if (getNavigateManager().isNavigating()) getNavigateManager().updatePosition(floorID, x, y, azimuth);
                mapView.refreshOverlay();
            }
        }
    }




    /**
     * Updatem azimuth.
     *
     * @param azimuth the azimuth of map.
     */
    public void updatemAzimuth(float azimuth) {
        // Creating the marker here also adds it as an overlay when enabled, so an azimuth update
        // alone can make the marker appear.
        this.azimuth = azimuth;
        if (getLocationMarker().getVisibility() == View.VISIBLE)
            getLocationMarker().setRotation(this.azimuth);
    }

    /**
     * The type Position.
     */
    private class Position {

        /**
         * The floor id.
         */
        String floorId;

        /**
         * The x.
         */
        double x;

        /**
         * The y.
         */
        double y;

        /**
         * Instantiates a new Position.
         */
        public Position() {
        }

        /**
         * Instantiates a new Position.
         *
         * @param floorID the floor id
         * @param x       the x
         * @param y       the y
         */
        public Position(String floorID, double x, double y) {
            // Each updateLocation call builds a new Position rather than changing the old one, so
            // any reference to the previous position keeps its values.
            this.floorId = floorID;
            this.x = x;
            this.y = y;
        }
    }
}
