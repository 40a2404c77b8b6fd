package com.midaza.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.midaza.gl.MapEngine;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.maps.Midaza;
import com.midaza.gl.maps.listener.OnMapReadyListener;
import com.midaza.gl.maps.listener.OnMidazaErrorListener;
import com.midaza.gl.overlay.impl.SimpleImageMarker;
import com.midaza.gl.view.MapView;
import com.midaza.gl.view.event.OnFloorChangeListener;

/**
 * The example app: a Midaza map of building B00001 that, once ready, loads the building, switches
 * from its default floor to B00001F02 and shows a location there.
 */
public class ExampleActivity extends Activity {

    Midaza midaza;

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
                if (!"B00001F02".equals(floorId)) {
                    midaza.switchFloor("B00001F02");
                } else {
                    midaza.updateLocation("B00001F02", false, 30, 20);
                    // a marker at the Toy Store's centre; the location moves on
                    midaza.getMapView().addOverlay(new SimpleImageMarker(ExampleActivity.this, new Coordinate(57.5, 15), "B00001F02"));
                    midaza.updateLocation("B00001F02", false, 40, 30);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        midaza.onDestroy();
        super.onDestroy();
    }
}
