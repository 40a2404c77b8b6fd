package com.midaza.gl.maps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.midaza.gl.MapEngine;
import com.midaza.gl.maps.listener.OnMapReadyListener;
import com.midaza.gl.view.MapView;
import com.midaza.gl.view.event.OnFloorChangeListener;
import com.midaza.stubs.MapDataServer;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * What the map tests share: the map data stand-in server (stubs/data) the SDK is pointed at, a
 * Midaza in an Activity that loads building B00001 when ready, the floors it reports, waits on the
 * main looper, reads of GL-thread state on the GL thread, and a teardown that takes the map off
 * screen before destroying it.
 */
public class MapTestHost {

    public final HttpServer server;
    public final Midaza midaza;
    public final MapView mapView;
    public final Floors floors = new Floors();
    private final Activity activity;

    /** The floors a map view reported, in order: whose change began, and whose layers got ready. */
    public static class Floors implements OnFloorChangeListener {
        public final List<String> begun = new ArrayList<>();
        public final List<String> shown = new ArrayList<>();

        @Override
        public void onFloorChangedBegin(String floorId) {
            begun.add(floorId);
        }

        @Override
        public void onFloorChangedEnd(String floorId) {
            shown.add(floorId);
        }
    }

    /** Starts the data server and makes the Midaza, set to load B00001 when ready; show() puts it on screen. */
    public MapTestHost() throws IOException {
        server = startDataServer();
        MapEngine.clearMemoryCache();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapEngine.start(activity, "demo-app-key");
        midaza = new Midaza(activity);
        mapView = midaza.getMapView();
        midaza.setOnMapReadyListener(new OnMapReadyListener() {
            @Override
            public void onMapReady(MapView mapView) {
                midaza.loadMap("B00001");
            }
        });
        mapView.addOnFloorChangeListener(floors);
    }

    public void show() {
        activity.setContentView(midaza);
    }

    public void close() {
        if (offScreen(midaza)) {
            midaza.onDestroy();
        }
        Glide.tearDown();
        stopDataServer(server);
    }

    /** The map data stand-in server on a free port, the SDK pointed at it. */
    public static HttpServer startDataServer() throws IOException {
        HttpServer server = MapDataServer.start(0);
        System.setProperty("midaza.server", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    public static void stopDataServer(HttpServer server) {
        server.stop(0);
        System.clearProperty("midaza.server");
    }

    /**
     * Takes the view off screen, so the GL thread of the map inside has stopped and no frame draws
     * the layers that an onDestroy then releases on this thread; on a device, too, the surface is
     * gone (at onStop) before an Activity's onDestroy. False if it was not on screen.
     */
    public static boolean offScreen(View view) {
        if (view.getParent() == null) {
            return false;
        }
        ((ViewGroup) view.getParent()).removeView(view);
        return true;
    }

    public static Callable<Boolean> sizeAtLeast(final List<?> list, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.size() >= count;
            }
        };
    }

    /**
     * Runs the main looper until the condition holds, letting the clock go on, as the camera's
     * animation frames are timed on it; the GL, network and camera threads work meanwhile.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** waitFor with the condition read on the map's GL thread. */
    public void waitOnGlThread(String what, final Callable<Boolean> condition) throws Exception {
        waitFor(what, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return onGlThread(mapView, condition);
            }
        });
    }

    /**
     * Reads the GL thread's state (layers, renderers, camera) on that thread, queued as the code's
     * own tasks are, so no read meets a frame or a graph change halfway; what the read throws,
     * a failed assertion too, is thrown here.
     */
    public static <T> T onGlThread(GLSurfaceView view, final Callable<T> read) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<T> result = new AtomicReference<>();
        final AtomicReference<Throwable> thrown = new AtomicReference<>();
        view.queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    result.set(read.call());
                } catch (Throwable e) {
                    thrown.set(e);
                }
                done.countDown();
            }
        });
        assertTrue("the GL thread did not run the read", done.await(20, TimeUnit.SECONDS));
        if (thrown.get() instanceof Exception) {
            throw (Exception) thrown.get();
        } else if (thrown.get() != null) {
            throw (Error) thrown.get();
        }
        return result.get();
    }

    /** A field of the owner, declared by its class or a superclass. */
    public static Object field(Object owner, String name) throws Exception {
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

    /** The first view of the type in the tree, depth first. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
