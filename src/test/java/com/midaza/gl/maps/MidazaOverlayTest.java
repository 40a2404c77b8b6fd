/*
 * Robolectric tests, with native graphics, of views laid over a map of building B00001, whose
 * default floor B00001F01 is the one shown first. Before each test a MapTestHost starts the data
 * server, builds the map in an Activity, shows it, and waits until one floor has been reported
 * shown; after each test the host takes the map off screen and closes it. The tests move the
 * camera with synthetic touches, switch floors and feed location updates. They then poll with
 * waitFor on the main looper until a marker's visibility, position or parent matches the screen
 * point that its map coordinate projects to.
 */
package com.midaza.gl.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static com.midaza.gl.maps.MapTestHost.find;
import static com.midaza.gl.maps.MapTestHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.maps.marker.SimpleLocationMarker;
import com.midaza.gl.overlay.impl.SimpleImageMarker;
import com.midaza.gl.view.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Overlays on a Midaza map of the stand-in server's building B00001 (default floor B00001F01
 * shown): a marker pinned at a map coordinate on its floor, and the location marker.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MidazaOverlayTest {

    /**
     * Built before each test; one test closes it and builds another, so tearDown closes whichever
     * host is current.
     */
    private MapTestHost host;
    private Midaza midaza;
    private MapView mapView;
    /**
     * The floors whose layers became ready, in order; its size counts completed floor changes.
     */
    private List<String> shown;

    @Before
    public void loadMap() throws Exception {
        host = new MapTestHost();
        midaza = host.midaza;
        mapView = host.mapView;
        shown = host.floors.shown;
        host.show();
        // No floor is shown until B00001 loads once the map is ready, so waiting for one shown
        // floor starts every test on B00001F01.
        waitFor("the default floor", floorsShown(1));
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void aMarkerFollowsItsCoordinateAsTheCameraMovesAndLeavesWhenItsFloorIsNotShown() throws Exception {
        final AtomicInteger clicks = new AtomicInteger();
        final Coordinate bookStore = new Coordinate(50, 15);
        final SimpleImageMarker marker = new SimpleImageMarker(midaza.getContext(), bookStore, "B00001F01")
                .click(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clicks.incrementAndGet();
                    }
                });
        mapView.addOverlay(marker);
        // The marker belongs to B00001F01, the floor on screen, so it turns visible; a width above
        // zero means it has been laid out.
        waitFor("the marker shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return marker.getVisibility() == View.VISIBLE && marker.getWidth() > 0;
            }
        });
        // The point's screen position before the drag, kept to check that it moves right and down
        // by more than 5 px.
        final Coordinate before = mapView.worldCoordinate2ScreenCoordinate(bookStore);
        // a drag moves the camera, and the marker with its point, bottom centre on it
        touch(MotionEvent.ACTION_DOWN, 150, 300);
        // The drag runs from (150, 300) to (250, 360), 100 px right and 60 px down, in two moves.
        touch(MotionEvent.ACTION_MOVE, 200, 330);
        touch(MotionEvent.ACTION_UP, 250, 360);
        waitFor("the marker moved with the map", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Coordinate point = mapView.worldCoordinate2ScreenCoordinate(bookStore);
                // The marker is anchored at its bottom centre: x plus half the width, and y plus
                // the full height, must each lie within half a pixel of the projected point.
                return point.x > before.x + 5 && point.y > before.y + 5
                        && Math.abs(marker.getX() + marker.getWidth() / 2f - point.x) < 0.5
                        && Math.abs(marker.getY() + marker.getHeight() - point.y) < 0.5;
            }
        });

        // a tap on the marker reaches its click listener
        touch(MotionEvent.ACTION_DOWN, marker.getX() + marker.getWidth() / 2f, marker.getY() + marker.getHeight() / 2f);
        // A down and an up at the marker's centre, with no move between, make one click; touch
        // idles the looper, so the count can be read right away.
        touch(MotionEvent.ACTION_UP, marker.getX() + marker.getWidth() / 2f, marker.getY() + marker.getHeight() / 2f);
        assertEquals(1, clicks.get());

        // B00001F02 becomes the second shown floor. The marker, bound to B00001F01, turns
        // INVISIBLE instead of being removed.
        midaza.switchFloor("B00001F02");
        waitFor("the marker hidden on the other floor", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown.size() == 2 && marker.getVisibility() == View.INVISIBLE;
            }
        });
    }

    @Test
    public void aMarkerAddedBeforeTheMapIsLaidOutIsShownOnceItIs() throws Exception {
        // This case needs a host that is not yet on screen, so the host built by loadMap is closed
        // and a new one is made.
        host.close();
        host = new MapTestHost();
        final CountDownLatch placed = new CountDownLatch(1);
        // getGeoCoordinate is overridden only to count down the latch, which shows when the
        // overlay pass first asks for the marker's position.
        final SimpleImageMarker marker = new SimpleImageMarker(host.midaza.getContext(), new Coordinate(50, 15), "B00001F01") {
            @Override
            public Coordinate getGeoCoordinate() {
                placed.countDown();
                return super.getGeoCoordinate();
            }
        };
        host.mapView.addOverlay(marker);
        // the overlays' first pass runs while the map has no size yet
        waitFor("the first overlay pass", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return placed.getCount() == 0;
            }
        });
        // Only now does the map get a size; the marker turning visible shows that a later pass
        // places it once layout has happened.
        host.show();
        waitFor("the marker shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return marker.getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void theLocationMarkerAnimatesToEachLocationTurnsTakesAnImageAndStaysHiddenWhenDisabled() throws Exception {
        // updateLocation takes a floor, whether to switch the map to that floor, then x and y;
        // false keeps the floor that is shown.
        midaza.updateLocation("B00001F01", false, 30, 20);
        final SimpleLocationMarker marker = locationMarker();
        waitFor("the marker at the first point", centredOn(marker, new Coordinate(30, 20)));

        // frames only as the clock goes on, not all at once as the looper idles
        ShadowChoreographer.setPaused(true);
        // Paused frames make the move from (30, 20) to (60, 40) happen in steps. A midway frame
        // has an x strictly between 31 and 59.
        midaza.updateLocation("B00001F01", false, 60, 40);
        waitFor("a frame between the points", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Coordinate at = marker.getGeoCoordinate();
                // Its slope from the first point, (y - 20) / (x - 30), must equal 20/30 to within
                // 1e-6, so the marker travels along the straight line.
                return at.x > 31 && at.x < 59 && Math.abs((at.y - 20) / (at.x - 30) - 20.0 / 30) < 1e-6;
            }
        });
        waitFor("the marker at the second point", centredOn(marker, new Coordinate(60, 40)));

        // The azimuth becomes the marker's rotation in degrees: 45 in, 45 out, with no wait.
        midaza.updatemAzimuth(45);
        assertEquals(45, marker.getRotation(), 1e-3);
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // assertSame checks that the drawable holds this very bitmap.
        midaza.setLocationMarkerImage(image);
        assertSame(image, ((BitmapDrawable) marker.getDrawable()).getBitmap());

        // hidden, it stays off the map through later location updates
        midaza.enableLocationMarker(false);
        waitFor("the marker removed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return marker.getParent() == null;
            }
        });
        // While the marker is disabled, a later update must not bring it back; settle gives the
        // other threads 500 ms to try.
        midaza.updateLocation("B00001F01", false, 30, 20);
        settle(500);
        assertNull(marker.getParent());
    }

    @Test
    public void aLocationOnAnotherFloorIsShownThereAndSwitchesTheMapOnlyWhenAsked() throws Exception {
        // A location on another floor with switching off leaves the map on B00001F01.
        midaza.updateLocation("B00001F02", false, 40, 30);
        settle(500);
        assertEquals("B00001F01", midaza.getCurrentFloorId());
        midaza.switchFloor("B00001F02");
        waitFor("the location's floor", floorsShown(2));
        waitFor("the marker there", centredOn(locationMarker(), new Coordinate(40, 30)));

        // With switching on, the update itself moves the map back to B00001F01, the third floor
        // shown; the marker is then looked up again.
        midaza.updateLocation("B00001F01", true, 60, 40);
        waitFor("the floor switched to", floorsShown(3));
        assertEquals("B00001F01", midaza.getCurrentFloorId());
        waitFor("the marker on it", centredOn(locationMarker(), new Coordinate(60, 40)));
    }

    /** The marker shown with its centre on the screen point the coordinate projects to. */
    private Callable<Boolean> centredOn(final View marker, final Coordinate coordinate) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Coordinate point = mapView.worldCoordinate2ScreenCoordinate(coordinate);
                // Unlike the image marker, this one is centred on its point: x and y both add half
                // the size, each within half a pixel.
                return marker.getVisibility() == View.VISIBLE && marker.getWidth() > 0
                        && Math.abs(marker.getX() + marker.getWidth() / 2f - point.x) < 0.5
                        && Math.abs(marker.getY() + marker.getHeight() / 2f - point.y) < 0.5;
            }
        };
    }

    private Callable<Boolean> floorsShown(int count) {
        return MapTestHost.sizeAtLeast(shown, count);
    }

    /**
     * The time of the last ACTION_DOWN; every later event of the gesture passes it as its down
     * time.
     */
    private long downTime;

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        // A single-pointer event at (x, y) with meta state 0, sent through the map's own
        // dispatchTouchEvent.
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        midaza.dispatchTouchEvent(event);
        event.recycle();
        // 50 ms of looper time let the map handle the event and lay out again before the next one.
        idle(50);
    }

    /**
     * Waits until a SimpleLocationMarker is in the view tree under the map, then returns the first
     * one found, depth first.
     */
    private SimpleLocationMarker locationMarker() throws Exception {
        waitFor("the location marker", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(midaza, SimpleLocationMarker.class) != null;
            }
        });
        return find(midaza, SimpleLocationMarker.class);
    }

    /**
     * Moves the main looper's clock forward by the amount and runs whatever falls due, with no
     * real sleep.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper for a while as the other threads work. */
    private static void settle(long millis) throws Exception {
        // Steps of 10 ms advance looper time and real time together, so background threads get
        // wall-clock time while main-looper work keeps pace.
        for (long waited = 0; waited < millis; waited += 10) {
            idle(10);
            Thread.sleep(10);
        }
    }

}
