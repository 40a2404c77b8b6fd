package com.midaza.gl.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.midaza.gl.MapEngine;
import com.midaza.gl.layer.NavigationLineLayer;
import com.midaza.gl.maps.listener.OnMapReadyListener;
import com.midaza.gl.maps.listener.OnRouteRequestListener;
import com.midaza.gl.model.Feature;
import com.midaza.gl.navigation.exception.NavigateException;
import com.midaza.gl.view.MapView;
import com.midaza.gl.view.event.OnFloorChangeListener;
import com.midaza.stubs.MapDataServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Routes requested through Midaza, against the route stand-in (GET /navi of MapDataServer): each
 * floor's part of the route on the navigation layer, and the failures its listener hears.
 */
@RunWith(RobolectricTestRunner.class)
public class MidazaRouteTest {

    private HttpServer server;
    private Midaza midaza;
    private MapView mapView;
    /** The floors whose graph was taken, in order (Midaza draws that floor's route part first). */
    private final List<String> begun = new ArrayList<>();
    private final List<Integer> failures = new ArrayList<>();
    private int successes;

    @Before
    public void loadMap() throws Exception {
        server = MapDataServer.start(0);
        System.setProperty("midaza.server", "http://127.0.0.1:" + server.getAddress().getPort());
        MapEngine.clearMemoryCache();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapEngine.start(activity, "demo-app-key");
        midaza = new Midaza(activity);
        mapView = midaza.getMapView();
        midaza.setOnMapReadyListener(new OnMapReadyListener() {
            @Override
            public void onMapReady(MapView mapView) {
                midaza.loadMap("B00001");
            }
        });
        mapView.addOnFloorChangeListener(new OnFloorChangeListener() {
            @Override
            public void onFloorChangedBegin(String floorId) {
                begun.add(floorId);
            }

            @Override
            public void onFloorChangedEnd(String floorId) {
            }
        });
        midaza.setOnRouteRequestListener(new OnRouteRequestListener() {
            @Override
            public void onRequestSucceed() {
                successes++;
            }

            @Override
            public void onRequestFailed(NavigateException exception) {
                failures.add(exception.getCode());
            }
        });
        activity.setContentView(midaza);
        waitFor("the default floor", floorsBegun(1));
    }

    @After
    public void tearDown() {
        midaza.onDestroy();
        Glide.tearDown();
        server.stop(0);
        System.clearProperty("midaza.server");
    }

    @Test
    public void theShownFloorsPartIsDrawnAndTheOtherFloorsAfterSwitchFloor() throws Exception {
        midaza.requestRoute(17.5, 12, "B00001F01", 22, 44, "B00001F02");
        waitFor("the route", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return successes + failures.size() > 0;
            }
        });
        assertEquals(1, successes);
        assertEquals("[LINESTRING (17.5 15, 17.5 30, 17.5 30, 70 30, 70 30, 70 45)]", navigationLines());

        midaza.switchFloor("B00001F02");
        waitFor("the second floor", floorsBegun(2));
        assertEquals("[LINESTRING (70 45, 70 30, 70 30, 20 30, 20 30, 20 44)]", navigationLines());
    }

    @Test
    public void emptyFloorIdsAndARouteWithNoPathReachOnRequestFailed() throws Exception {
        // the floor checks answer at once, and no request goes out for them
        midaza.requestRoute(17.5, 12, "", 22, 44, "B00001F02");
        midaza.requestRoute(17.5, 12, "B00001F01", 22, 44, null);
        midaza.requestRoute(17.5, 12, "B00001F01", 22, 44, "B00001F09");
        waitFor("the failures", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return failures.size() >= 3;
            }
        });
        // time for a stray answer to come in
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Arrays.asList(NavigateException.FROM_FLOOR_ERROR, NavigateException.TO_FLOOR_ERROR,
                NavigateException.NO_ROUTE_ERROR), failures);
        assertEquals(0, successes);
        assertEquals("[]", navigationLines());
    }

    private Callable<Boolean> floorsBegun(final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return begun.size() >= count;
            }
        };
    }

    /** The navigation layer's lines, read on the GL thread after the work queued before. */
    private String navigationLines() throws Exception {
        Field rendererField = mapView.getClass().getSuperclass().getDeclaredField("renderer");
        rendererField.setAccessible(true);
        Object renderer = rendererField.get(mapView);
        Field layersField = renderer.getClass().getSuperclass().getDeclaredField("layers");
        layersField.setAccessible(true);
        final Object layers = layersField.get(renderer);
        final Method getLayer = layers.getClass().getMethod("getLayer", String.class);
        getLayer.setAccessible(true);
        final List<String> lines = new ArrayList<>();
        final CountDownLatch read = new CountDownLatch(1);
        mapView.queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    NavigationLineLayer layer = (NavigationLineLayer) getLayer.invoke(layers, "navigationLayer");
                    for (Feature feature : layer.getFeatures().getFeatures()) {
                        lines.add(feature.getGeometry().toText());
                    }
                } catch (Exception e) {
                    lines.add(e.toString());
                }
                read.countDown();
            }
        });
        assertTrue("the GL thread did not answer", read.await(10, TimeUnit.SECONDS));
        return lines.toString();
    }

    /** Runs the main looper until the condition holds; the GL and network threads work meanwhile. */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
