/*
 * Drives Midaza through its public calls and its on-screen widgets, then checks the result in two
 * places: the floor id Midaza reports and the renderer's private state, read on the GL thread.
 * loadMap registers an error listener that collects failures, shows the host and waits until the
 * default floor's layers are ready, so each test starts from a drawn floor. Floor tests compare
 * the area ids in the planar graph and find the floor picker's white row. Compass and zoom tests
 * poll the camera on the GL thread until an animation settles within 1e-3.
 */
package com.midaza.gl.maps;

import static com.midaza.gl.maps.MapTestHost.field;
import static com.midaza.gl.maps.MapTestHost.find;
import static com.midaza.gl.maps.MapTestHost.onGlThread;
import static com.midaza.gl.maps.MapTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.midaza.gl.camera.CameraUpdateFactory;
import com.midaza.gl.data.model.FloorDataModel;
import com.midaza.gl.maps.listener.OnMidazaErrorListener;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.view.MapView;
import com.midaza.gl.widget.impl.CompassView;
import com.midaza.gl.widget.impl.FloorView;
import com.midaza.gl.widget.impl.ZoomView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Midaza driven as an app drives it, against the map data stand-in server (stubs/data): set the
 * ready listener, loadMap on ready, switch floors, and use the compass, zoom and floor controls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MidazaTest {

    private MapTestHost host;
    private Midaza midaza;
    private MapView mapView;
    /**
     * Map data errors passed to the listener; the floor test expects exactly one, from the unknown
     * id.
     */
    private final List<Exception> errors = new ArrayList<>();
    /** The floors whose layers got ready, in order. */
    private List<String> shown;

    @Before
    public void loadMap() throws Exception {
        host = new MapTestHost();
        midaza = host.midaza;
        mapView = host.mapView;
        // The same list host.floors fills, so it grows as floors finish loading and floorsShown
        // can poll it.
        shown = host.floors.shown;
        midaza.setOnMidazaErrorListener(new OnMidazaErrorListener() {
            @Override
            public void onRequestMapDataFailure(Exception exception) {
                errors.add(exception);
            }
        });
        host.show();
        waitFor("the default floor", floorsShown(1));
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void loadsTheDefaultFloorOverItsBackgroundAndSwitchesFloors() throws Exception {
        // B00001F01 is listed second but marked default; B00001F00 is drawn beneath it
        assertEquals(Arrays.asList("B00001F01"), shown);
        assertEquals("B00001F01", midaza.getCurrentFloorId());
        // In graph order: the background floor's single area first, then the five areas of F01.
        assertEquals(Arrays.asList("B00001F00A01", "B00001F01A01", "B00001F01A02", "B00001F01A03",
                "B00001F01A04", "B00001F01A05"), drawnAreaIds());
        assertEquals("B00001F01", highlightedFloor());

        midaza.switchFloor("B00001F02");
        waitFor("the second floor", floorsShown(2));
        assertEquals("B00001F02", midaza.getCurrentFloorId());
        assertEquals(Arrays.asList("B00001F00A01", "B00001F02A01", "B00001F02A02", "B00001F02A03",
                "B00001F02A04"), drawnAreaIds());
        assertEquals("B00001F02", highlightedFloor());

        // an id the building lacks goes to the error listener, the map stays; an empty id throws
        midaza.switchFloor("B00001F09");
        assertEquals(1, errors.size());
        assertTrue(errors.get(0) instanceof IllegalArgumentException);
        // The failed switch leaves the current floor at F02.
        assertEquals("B00001F02", midaza.getCurrentFloorId());
        // An empty id fails differently: switchFloor throws NullPointerException to the caller
        // instead of calling the error listener.
        assertThrows(NullPointerException.class, new ThrowingRunnable() {
            @Override
            public void run() {
                midaza.switchFloor("");
            }
        });
    }

    @Test
    public void aCompassTapTurnsTheBearingBackToZero() throws Exception {
        // Rotates first so the compass has a bearing to reset; the wait polls on the GL thread
        // until the rotation is within 1e-3 of 90.
        mapView.animateCamera(CameraUpdateFactory.rotation(90));
        host.waitOnGlThread("the rotation", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Math.abs(mapView.getRotate() - 90) < 1e-3;
            }
        });
        // one tap with real touch events is one click, one "back to north" animation
        CompassView compass = find(midaza, CompassView.class);
        // The compass's own click handler is taken from the Robolectric shadow and wrapped, so the
        // counter sees every click while the reset still runs.
        final View.OnClickListener resetRotate = shadowOf(compass).getOnClickListener();
        final AtomicInteger resets = new AtomicInteger();
        compass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resets.incrementAndGet();
                resetRotate.onClick(view);
            }
        });
        // A down and an up 50 ms apart at the same point (5,5), both timed from the current
        // uptime, so the view treats them as one tap.
        long time = SystemClock.uptimeMillis();
        compass.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
        compass.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        host.waitOnGlThread("the compass reset", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // IEEEremainder folds the rotation into -180..180, so a reset that ends at 0 or at
                // 360 passes either way.
                return Math.abs(Math.IEEEremainder(mapView.getRotate(), 360)) < 1e-3;
            }
        });
        // The pair of touch events produced exactly one click.
        assertEquals(1, resets.get());
    }

    @Test
    public void theZoomButtonsHalveAndDoubleTheCameraDistance() throws Exception {
        // The starting zoom is read on the GL thread, where the camera state lives.
        final double zoom = onGlThread(mapView, new Callable<Double>() {
            @Override
            public Double call() {
                return mapView.getZoom();
            }
        });
        ZoomView zoomView = find(midaza, ZoomView.class);
        // Child 0 is the zoom-in button; the wait expects it to halve getZoom, for example 400 to
        // 200, and child 1 to double it back to the start.
        zoomView.getChildAt(0).performClick();
        host.waitOnGlThread("zoom in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Math.abs(mapView.getZoom() - zoom / 2) < 1e-3;
            }
        });
        zoomView.getChildAt(1).performClick();
        host.waitOnGlThread("zoom out", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Math.abs(mapView.getZoom() - zoom) < 1e-3;
            }
        });

        // an app may take the zoom widget off the controller, which then skips it
        midaza.getMapUIController().setZoomView(null);
        // With the widget detached, enableZoomView(false) has nothing to hide, so the old view
        // stays VISIBLE.
        midaza.getMapUIController().enableZoomView(false);
        assertEquals(View.VISIBLE, zoomView.getVisibility());
    }

    @Test
    public void theFloorPickerLoadsTheClickedFloor() throws Exception {
        ListView list = (ListView) find(midaza, FloorView.class).getChildAt(0);
        // Row 0 holds F02, so clicking position 0 picks the second floor.
        assertEquals("B00001F02", ((FloorDataModel) list.getAdapter().getItem(0)).getFloorId());
        // A null view and id 0 are enough for performItemClick to call the list's item click
        // listener for position 0.
        list.performItemClick(null, 0, 0);
        waitFor("the clicked floor", floorsShown(2));
        assertEquals("B00001F02", midaza.getCurrentFloorId());
        assertEquals("B00001F02", highlightedFloor());
    }

    private Callable<Boolean> floorsShown(int count) {
        return MapTestHost.sizeAtLeast(shown, count);
    }

    /** The floor picker's row drawn as selected (white text). */
    private String highlightedFloor() {
        ListView list = (ListView) find(midaza, FloorView.class).getChildAt(0);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh through getView with no recycled view, and the selected row
            // is found by its white text; null comes back if no row is white.
            if (((TextView) adapter.getView(i, null, list)).getCurrentTextColor() == Color.WHITE) {
                return ((FloorDataModel) adapter.getItem(i)).getFloorId();
            }
        }
        return null;
    }

    /** The ids of the areas in the graph the renderer drew, read on the GL thread. */
    private List<String> drawnAreaIds() throws Exception {
        return onGlThread(mapView, new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                // renderer.planarGraph.dataMap is private; its "area" entry holds the drawn
                // floor's area features, including the background floor's.
                Object graph = field(field(mapView, "renderer"), "planarGraph");
                FeatureCollection areas = (FeatureCollection) ((HashMap<?, ?>) field(graph, "dataMap")).get("area");
                List<String> ids = new ArrayList<>();
                for (Feature feature : areas.getFeatures()) {
                    ids.add(feature.getId());
                }
                return ids;
            }
        });
    }
}
