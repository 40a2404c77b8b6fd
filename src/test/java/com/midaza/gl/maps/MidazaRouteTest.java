/*
 * Checks route requests made through Midaza from request to drawing. A two-floor request is
 * awaited through the route listener, and the navigation layer's line strings are read on the GL
 * thread, first for the shown floor and again after a floor switch. loadMap registers the listener
 * that counts successes and failure codes before show(), then waits until the default floor's
 * graph is taken, so every request meets a loaded map. The failure test expects bad floor ids and
 * an unroutable floor to yield exactly the listed codes, in order, with nothing drawn.
 */
package com.midaza.gl.maps;

import static com.midaza.gl.maps.MapTestHost.field;
import static com.midaza.gl.maps.MapTestHost.onGlThread;
import static com.midaza.gl.maps.MapTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.midaza.gl.layer.NavigationLineLayer;
import com.midaza.gl.maps.listener.OnRouteRequestListener;
import com.midaza.gl.model.Feature;
import com.midaza.gl.navigation.exception.NavigateException;
import com.midaza.gl.view.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Routes requested through Midaza, against the route stand-in (GET /navi of MapDataServer): each
 * floor's part of the route on the navigation layer, and the failures its listener hears.
 */
@RunWith(RobolectricTestRunner.class)
public class MidazaRouteTest {

    private MapTestHost host;
    private Midaza midaza;
    private MapView mapView;
    /** The floors whose graph was taken, in order (Midaza draws that floor's route part first). */
    private List<String> begun;
    /**
     * Failure codes in the order the listener heard them; the failure test compares the whole
     * list, so order matters.
     */
    private final List<Integer> failures = new ArrayList<>();
    private int successes;

    @Before
    public void loadMap() throws Exception {
        host = new MapTestHost();
        midaza = host.midaza;
        mapView = host.mapView;
        begun = host.floors.begun;
        // Registered before show(), so no answer can come in before the counters are listening.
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
        host.show();
        // Requests need the loaded map; waiting for one begun floor keeps each test from starting
        // before that.
        waitFor("the default floor", floorsBegun(1));
    }

    @After
    public void tearDown() {
        host.close();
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
        // Exactly one success: a second answer would fail here, and so would a failure.
        assertEquals(1, successes);
        // Only the shown floor's part is on the layer: three segments ending at (70,45), with each
        // joint written twice, as the end of one segment and the start of the next.
        assertEquals("[LINESTRING (17.5 15, 17.5 30, 17.5 30, 70 30, 70 30, 70 45)]", navigationLines());

        midaza.switchFloor("B00001F02");
        // The layer is read only after the second floor's graph is taken, which is when that
        // floor's route part is drawn.
        waitFor("the second floor", floorsBegun(2));
        // Upstairs the layer holds only this floor's part, which starts where the first floor's
        // part ended, at (70,45).
        assertEquals("[LINESTRING (70 45, 70 30, 70 30, 20 30, 20 30, 20 44)]", navigationLines());
    }

    @Test
    public void emptyFloorIdsAndARouteWithNoPathReachOnRequestFailed() throws Exception {
        // the floor checks answer at once, and no request goes out for them
        midaza.requestRoute(17.5, 12, "", 22, 44, "B00001F02");
        midaza.requestRoute(17.5, 12, "B00001F01", 22, 44, null);
        // This request does go out, and it comes back as NO_ROUTE_ERROR after the two local checks
        // have answered.
        midaza.requestRoute(17.5, 12, "B00001F01", 22, 44, "B00001F09");
        waitFor("the failures", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return failures.size() >= 3;
            }
        });
        // time for a stray answer to come in
        Thread.sleep(500);
        // The sleep gives the request thread real time, and idleFor runs whatever it posted to the
        // main looper, so a late extra answer would land before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // FROM before TO before NO_ROUTE: the two local checks answer in call order before the
        // server's answer arrives.
        assertEquals(Arrays.asList(NavigateException.FROM_FLOOR_ERROR, NavigateException.TO_FLOOR_ERROR,
                NavigateException.NO_ROUTE_ERROR), failures);
        assertEquals(0, successes);
        // A failed request leaves the navigation layer empty.
        assertEquals("[]", navigationLines());
    }

    /**
     * Wraps begun so waitFor can poll until count floors have had their graph taken.
     */
    private Callable<Boolean> floorsBegun(int count) {
        return MapTestHost.sizeAtLeast(begun, count);
    }

    /** The navigation layer's lines, read on the GL thread after the work queued before. */
    private String navigationLines() throws Exception {
        return onGlThread(mapView, new Callable<String>() {
            @Override
            public String call() throws Exception {
                // The renderer and its layers are private fields, reached by reflection; getLayer
                // is looked up on the runtime class and made accessible because it may not be
                // public.
                Object layers = field(field(mapView, "renderer"), "layers");
                Method getLayer = layers.getClass().getMethod("getLayer", String.class);
                getLayer.setAccessible(true);
                NavigationLineLayer layer = (NavigationLineLayer) getLayer.invoke(layers, "navigationLayer");
                List<String> lines = new ArrayList<>();
                for (Feature feature : layer.getFeatures().getFeatures()) {
                    // Each geometry as well-known text, so a whole layer compares as one string.
                    lines.add(feature.getGeometry().toText());
                }
                return lines.toString();
            }
        });
    }
}
