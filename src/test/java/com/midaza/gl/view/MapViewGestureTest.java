/*
 * Drives a MapView's touch handling in Robolectric and checks both the listeners and the camera.
 * Each test builds MotionEvents with touch(), sends them through dispatchTouchEvent and advances
 * the main looper's clock, so GestureDetector's tap, double-tap and long-press timeouts come due.
 * Camera changes show up only after later frames, so camera checks poll with waitFor. heard and
 * downTime are fresh for each test, because JUnit builds a new instance per test.
 */
package com.midaza.gl.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.bumptech.glide.Glide;
import com.midaza.gl.MapEngine;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.gestures.event.OnDoubleTapListener;
import com.midaza.gl.gestures.event.OnLongPressListener;
import com.midaza.gl.gestures.event.OnMapMoveListener;
import com.midaza.gl.gestures.event.OnSingleTapListener;
import com.midaza.gl.view.event.OnInitEvent;
import com.midaza.gl.view.event.OnMapRotateChangedListener;
import com.midaza.gl.view.event.OnMapScaleChangedListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Touch on a MapView in an Activity (its surface from the GL surface host stand-in): MotionEvents
 * through dispatchTouchEvent reach the gesture listeners and move the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class MapViewGestureTest {

    private MapView view;
    /**
     * What the gesture listeners reported, in order; tests compare the whole list, so any extra or
     * missing callback fails them.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Set only on ACTION_DOWN and reused by every later event, so the detectors see each
     * down-to-up run as one gesture.
     */
    private long downTime;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapEngine.start(activity, "test-key");
        view = new MapView(activity);
        final AtomicBoolean ready = new AtomicBoolean();
        view.setInitEvent(new OnInitEvent() {
            @Override
            public void onInitializeCompleted() {
                ready.set(true);
            }
        });
        activity.setContentView(view);
        waitFor("the surface", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the init callback and also for a positive camera distance, so the
                // tests' zoom and bearing readings start from a camera that is set up.
                return ready.get() && view.getZoom() > 0;
            }
        });
    }

    @After
    public void tearDown() {
        view.onDestroy();
        Glide.tearDown();
    }

    @Test
    public void aSingleTapAndALongPressReachTheirListenersWithTheScreenPoint() throws Exception {
        view.setOnSingleTapListener(new OnSingleTapListener() {
            @Override
            public void onSingleTap(MapView mapView, float x, float y) {
                heard.add("tap " + x + "," + y);
            }
        });
        view.setOnLongPressListener(new OnLongPressListener() {
            @Override
            public void onLongPress(MapView mapView, float x, float y) {
                heard.add("long press " + x + "," + y);
            }
        });
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(MotionEvent.ACTION_UP, 100, 200);
        // Idling past the double-tap timeout lets GestureDetector confirm the single tap instead
        // of waiting for a second one.
        idle(ViewConfiguration.getDoubleTapTimeout());
        touch(MotionEvent.ACTION_DOWN, 150, 250);
        // Holding the press past the long-press timeout fires onLongPress; the final idle then
        // shows that no tap gets confirmed after it.
        idle(ViewConfiguration.getLongPressTimeout());
        touch(MotionEvent.ACTION_UP, 150, 250);
        idle(ViewConfiguration.getDoubleTapTimeout());
        assertEquals(Arrays.asList("tap 100.0,200.0", "long press 150.0,250.0"), heard);
    }

    @Test
    public void aDragPansTheCameraTargetAndFiresMoveBeginAndEnd() throws Exception {
        view.setOnMapMoveListener(new OnMapMoveListener() {
            @Override
            public void onMoveBegin() {
                heard.add("begin");
            }

            @Override
            public void onMoveEnd() {
                heard.add("end");
            }
        });
        // Read before the drag, as the point the pan is measured from.
        final Coordinate target = view.getCameraCenter();
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        // A 50 px step passes the touch slop, so onScroll runs; moving then stays true, so the
        // second move adds no second begin.
        touch(MotionEvent.ACTION_MOVE, 150, 200);
        touch(MotionEvent.ACTION_MOVE, 250, 200);
        // No end yet: only an up or a cancel clears moving.
        assertEquals(Arrays.asList("begin"), heard);
        touch(MotionEvent.ACTION_UP, 250, 200);
        assertEquals(Arrays.asList("begin", "end"), heard);
        // the map follows the finger to the right, so the camera target moves left
        waitFor("the pan", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getCameraCenter().x < target.x - 0.1;
            }
        });
        // The drag stayed at y = 200 throughout, so only x may change.
        assertEquals(target.y, view.getCameraCenter().y, 1e-3);
    }

    @Test
    public void aPinchZoomsAndTwoFingersTurningRotateTheMapWithThem() throws Exception {
        final List<Double> scales = new ArrayList<>();
        final List<Double> angles = new ArrayList<>();
        view.setOnMapScaleChangedListener(new OnMapScaleChangedListener() {
            @Override
            public void onMapScaleChanged(double scale) {
                scales.add(scale);
            }
        });
        view.setOnMapRotateChangedListener(new OnMapRotateChangedListener() {
            @Override
            public void onMapRotateChanged(double angle) {
                angles.add(angle);
            }
        });
        final double zoom = view.getZoom();
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        // The world point 50 px right of the screen centre, read before the gesture, so its later
        // screen position shows which way the map turned.
        Coordinate east = view.screenCoordinate2WorldCoordinate(cx + 50, cy);
        // the fingers spread from 200 to 316 px apart about a fixed point, turning 18.4 degrees
        // clockwise on screen
        touch(MotionEvent.ACTION_DOWN, 60, 200);
        // The pointer index 1 is shifted into the action, so the new finger is pointer 1.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 200, 260, 200);
        // The first two-finger move only records the angle, 0 degrees, because the pointer-down
        // reset twistAngle to NaN.
        touch(MotionEvent.ACTION_MOVE, 60, 200, 260, 200);
        // Angle atan2(20, 240) ≈ 4.76 degrees, so rotateBy(4.76); the next moves reach 12.09 and
        // then 18.43.
        touch(MotionEvent.ACTION_MOVE, 40, 190, 280, 210);
        touch(MotionEvent.ACTION_MOVE, 20, 170, 300, 230);
        touch(MotionEvent.ACTION_MOVE, 10, 150, 310, 250);
        // A non-move action resets twistAngle, so the lone finger left cannot rotate.
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 150, 310, 250);
        touch(MotionEvent.ACTION_UP, 10, 150);
        // The rotateBy steps add up to the last angle minus the first: 18.43 − 0 ≈ 18.43 degrees.
        final double turn = Math.toDegrees(Math.atan2(100, 300));
        waitFor("the turn and the camera listeners", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Also waits for each listener's last value to equal the current camera, since
                // onInvalidate reports every change.
                return Math.abs(view.getRotate() - turn) < 1e-3
                        && !scales.isEmpty() && scales.get(scales.size() - 1) == view.getZoom()
                        && !angles.isEmpty() && angles.get(angles.size() - 1) == view.getRotate();
            }
        });
        // The span grew from 200 to 316 px, about 1.58 times, so the distance should shrink to
        // about 200/316 ≈ 0.63 of the start, well below 0.85.
        assertTrue(view.getZoom() < zoom * 0.85);
        // a point right of the centre turned clockwise with the fingers: it is now below the centre
        assertTrue(view.worldCoordinate2ScreenCoordinate(east).y > cy + 5);
    }

    @Test
    public void aDoubleTapZoomsInUnlessItsListenerConsumesIt() throws Exception {
        // The first double tap is consumed by the listener, so it must not zoom.
        final AtomicBoolean consume = new AtomicBoolean(true);
        view.setOnDoubleTapListener(new OnDoubleTapListener() {
            @Override
            public boolean onDoubleTap(MapView mapView, float x, float y) {
                heard.add("double tap " + x + "," + y);
                return consume.get();
            }
        });
        final double zoom = view.getZoom();
        doubleTap(100, 100);
        consume.set(false);
        doubleTap(120, 140);
        waitFor("the zoom", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getZoom() < zoom - 1e-3;
            }
        });
        // halved once: the consumed double tap queued no zoom before the other's
        assertEquals(zoom / 2, view.getZoom(), 1e-3);
        // Both double taps reach the listener, whether or not it consumed them.
        assertEquals(Arrays.asList("double tap 100.0,100.0", "double tap 120.0,140.0"), heard);
    }

    /**
     * The two down-up pairs come about 60 ms apart, inside the double-tap timeout; the trailing
     * idle keeps the next tap from chaining onto this one.
     */
    private void doubleTap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        idle(ViewConfiguration.getDoubleTapTimeout());
    }

    /**
     * Dispatches one touch event now, pointer i at xy[2i], xy[2i+1], then lets 50 ms pass.
     */
    private void touch(int action, float... xy) {
        // Two values per pointer; an odd trailing value is dropped.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids match their indices, so getX(1) in onTouchEvent reads the second pair.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        // Touch-screen source, with precision 1 and zero meta state, buttons, device id, edge
        // flags and flags.
        MotionEvent event = MotionEvent.obtain(downTime, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // Spaces events 60 ms apart on the looper clock, which SystemClock follows.
        idle(50);
    }

    private static void idle(long millis) {
        // The extra 10 ms carries the clock past a timeout scheduled exactly millis ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis + 10));
    }

    /** Runs the main looper until the condition holds; the GL thread works meanwhile. */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // A wall-clock deadline of 20 s; each round gives the looper 10 ms of clock and the other
        // threads 10 ms of real time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
