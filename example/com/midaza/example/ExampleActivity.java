package com.midaza.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.midaza.gl.MapEngine;
import com.midaza.gl.data.CallBack;
import com.midaza.gl.data.IDataSourceFactory;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.maps.Midaza;
import com.midaza.gl.maps.listener.OnMapReadyListener;
import com.midaza.gl.maps.listener.OnMidazaErrorListener;
import com.midaza.gl.maps.listener.OnRouteRequestListener;
import com.midaza.gl.model.Feature;
import com.midaza.gl.navigation.exception.NavigateException;
import com.midaza.gl.overlay.impl.SimpleImageMarker;
import com.midaza.gl.view.MapView;
import com.midaza.gl.view.event.OnFloorChangeListener;
import com.midaza.positionsdk.positioning.MidazaPositioning;
import com.midaza.positionsdk.positioning.Position;
import com.midaza.positionsdk.positioning.options.MidazaPositioningOptions;
import com.midaza.positionsdk.positioning.sup.OnPositioningListener;

import java.util.List;

/**
 * The example app: a Midaza map of building B00001 that, once ready, loads the building, switches
 * from its default floor to B00001F02 and shows a location there.
 * Then a route from F1 to F2 and a simulated navigation along it; beside the map, a POI search and
 * BLE positioning shown on the map.
 */
public class ExampleActivity extends Activity {

    Midaza midaza;
    List<Feature> coffeePlaces;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MapEngine.start(this, "demo-app-key");
        midaza = new Midaza(this);
        setContentView(midaza);
        midaza.setOnMidazaErrorListener(new OnMidazaErrorListener() {
            @Override
            public void onRequestMapDataFailure(Exception exception) {
                Log.e("Example", "map data", exception);
            }
        });
        midaza.setOnMapReadyListener(new OnMapReadyListener() {
            @Override
            public void onMapReady(MapView mapView) {
                midaza.loadMap("B00001");
            }
        });
        // each step once the floor before it is shown
        midaza.getMapView().addOnFloorChangeListener(new OnFloorChangeListener() {
            @Override
            public void onFloorChangedBegin(String floorId) {
            }

            @Override
            public void onFloorChangedEnd(String floorId) {
                if (midaza.getNavigateManager().isNavigating()) return; // the navigation moves floors itself
                if (!"B00001F02".equals(floorId)) {
                    midaza.switchFloor("B00001F02");
                } else {
                    midaza.updateLocation("B00001F02", false, 30, 20);
                    // a marker at the Toy Store's centre, whose tap asks for a route; the location moves on
                    midaza.getMapView().addOverlay(new SimpleImageMarker(ExampleActivity.this, new Coordinate(57.5, 15), "B00001F02")
                            .click(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    midaza.requestRoute(17.5, 12, "B00001F01", 22, 44, "B00001F02");
                                }
                            }));
                    midaza.updateLocation("B00001F02", false, 40, 30);
                }
            }
        });

        // the places of the building whose name holds a word
        IDataSourceFactory.createPoiSearcher().searchPoi("B00001", "coffee", new CallBack<List<Feature>>() {
            @Override
            public void onResponse(List<Feature> result) {
                coffeePlaces = result;
            }

            @Override
            public void onFailure(Exception e) {
                Log.e("Example", "POI search", e);
            }
        });

        // the route (asked for by a tap on the marker, F1 to F2): a simulated navigation along it, a point every 5 m, 500 ms apart
        midaza.setOnRouteRequestListener(new OnRouteRequestListener() {
            @Override
            public void onRequestSucceed() {
                midaza.getNavigateManager().start(true, 5, 500);
            }

            @Override
            public void onRequestFailed(NavigateException exception) {
                Log.e("Example", "route", exception);
            }
        });

        // BLE positioning against the position server on this machine (the host gives its port);
        // each position, heard on a background thread, is shown on the map from the main thread
        MidazaPositioningOptions options = new MidazaPositioningOptions();
        options.setUrl("http://127.0.0.1:");
        options.setPort(getIntent().getIntExtra("positionPort", 40000));
        options.setUseCallback(true);
        MidazaPositioning.get().init(this);
        MidazaPositioning.get().addOpitions(options);
        MidazaPositioning.get().registerListener(new OnPositioningListener() {
            @Override
            public void onPositioningResult(final Position position) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        midaza.updateLocation(position.getFloorId(), false, position.getX(), position.getY());
                    }
                });
            }

            @Override
            public void onError(int code) {
                Log.w("Example", "positioning error " + code);
            }
        });
        MidazaPositioning.get().startBlePosition();
    }

    @Override
    protected void onDestroy() {
        MidazaPositioning.get().release();
        midaza.onDestroy();
        super.onDestroy();
    }
}
