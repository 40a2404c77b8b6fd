package com.midaza.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.midaza.gl.data.model.FloorDataModel;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.maps.Midaza;
import com.midaza.gl.maps.marker.SimpleLocationMarker;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.overlay.impl.SimpleImageMarker;
import com.midaza.gl.render.NamedLayer;
import com.midaza.gl.view.MapView;
import com.midaza.gl.view.event.OnFloorChangeListener;
import com.midaza.stubs.MapDataServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Runs the example app as its host would: starts the map data stand-in server (stubs/) on a free
 * port, points the SDK at it, launches ExampleActivity under Robolectric (the GL surface host
 * stand-in gives its map a surface), runs the main looper and prints what each step gave.
 * Run it with: mvn -B -q test -Dtest=ExampleRunner -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRunner {

    @Test
    public void run() throws Exception {
        HttpServer server = MapDataServer.start(0);
        System.setProperty("midaza.server", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup().visible();
            final Midaza midaza = controller.get().midaza;
            final MapView mapView = midaza.getMapView();
            final List<String> shown = new ArrayList<>();
            mapView.addOnFloorChangeListener(new OnFloorChangeListener() {
                @Override
                public void onFloorChangedBegin(String floorId) {
                }

                @Override
                public void onFloorChangedEnd(String floorId) {
                    shown.add(floorId);
                }
            });

            waitFor("loadMap", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return shown.size() >= 1;
                }
            });
            StringBuilder floors = new StringBuilder();
            for (FloorDataModel floor : midaza.getFloorDataModels()) {
                floors.append(' ').append(floor.getFloorId()).append(" (").append(floor.getNameEn())
                        .append(floor.isDefaultFloor() ? ", default)" : ")");
            }
            System.out.println("floors of B00001:" + floors);
            System.out.println("loadMap drew " + shown.get(0) + ": " + drawn(mapView));

            waitFor("switchFloor", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return shown.size() >= 2;
                }
            });
            System.out.println("switchFloor: current floor " + midaza.getCurrentFloorId() + ": " + drawn(mapView));
            Coordinate location = mapView.worldCoordinate2ScreenCoordinate(new Coordinate(30, 20));
            System.out.println(String.format("updateLocation: (30, 20) on B00001F02, at screen (%.0f, %.0f)", location.x, location.y));
            final View toyStore = find(midaza, SimpleImageMarker.class);
            final View locationMarker = find(midaza, SimpleLocationMarker.class);
            waitFor("the marker and the moved location", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    Coordinate shop = mapView.worldCoordinate2ScreenCoordinate(new Coordinate(57.5, 15));
                    Coordinate moved = mapView.worldCoordinate2ScreenCoordinate(new Coordinate(40, 30));
                    return toyStore.getWidth() > 0 && locationMarker.getWidth() > 0
                            && Math.abs(toyStore.getX() + toyStore.getWidth() / 2f - shop.x) < 0.5
                            && Math.abs(toyStore.getY() + toyStore.getHeight() - shop.y) < 0.5
                            && Math.abs(locationMarker.getX() + locationMarker.getWidth() / 2f - moved.x) < 0.5
                            && Math.abs(locationMarker.getY() + locationMarker.getHeight() / 2f - moved.y) < 0.5;
                }
            });
            System.out.println(String.format("marker: Toy Store centre (57.5, 15) on B00001F02, pinned at screen (%.0f, %.0f), %s",
                    toyStore.getX() + toyStore.getWidth() / 2f, toyStore.getY() + toyStore.getHeight(),
                    toyStore.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
            System.out.println(String.format("location moved to (40, 30): marker centred at screen (%.0f, %.0f)",
                    locationMarker.getX() + locationMarker.getWidth() / 2f, locationMarker.getY() + locationMarker.getHeight() / 2f));
            Coordinate target = mapView.screenCoordinate2WorldCoordinate(mapView.getWidth() / 2f, mapView.getHeight() / 2f);
            System.out.println(String.format("camera: target (%.2f, %.2f), zoom %.2f, bearing %.0f", target.x, target.y,
                    mapView.getZoom(), mapView.getRotate()));

            controller.pause().stop().destroy();
            Glide.tearDown();
        } finally {
            server.stop(0);
            System.clearProperty("midaza.server");
        }
    }

    /** The renderer's layers and the feature count of each collection of the graph it drew. */
    private static String drawn(MapView mapView) throws Exception {
        Object renderer = field(mapView, "renderer");
        StringBuilder text = new StringBuilder();
        List<?> layers = (List<?>) field(field(renderer, "layers"), "layers");
        text.append(layers.size()).append(" layers (");
        for (int i = 0; i < layers.size(); i++) {
            text.append(i == 0 ? "" : ", ").append(((NamedLayer) layers.get(i)).getName());
        }
        text.append("), features:");
        Map<?, ?> graph = (Map<?, ?>) field(field(renderer, "planarGraph"), "dataMap");
        for (String name : new String[]{"frame", "area", "facility"}) {
            FeatureCollection collection = (FeatureCollection) graph.get(name);
            text.append(' ').append(name).append(' ').append(collection == null ? 0 : collection.getFeatures().size());
        }
        return text.toString();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Object field(Object owner, String name) throws Exception {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // declared higher up
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Runs the main looper until the step is done; the GL, network and loader threads work meanwhile. */
    private static void waitFor(String step, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + step);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
