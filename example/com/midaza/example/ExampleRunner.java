/*
 * Drives ExampleActivity end to end as one Robolectric test, checking each step by polling a
 * condition while the main looper runs. Both servers start first, and the permissions, device id
 * setting and gyroscope are put in place before launch. The floor-change recorder's list, the
 * activity's coffeePlaces field, the collected navigation updates and the positioning result are
 * read from each wait condition in turn. Camera and renderer state is read only through
 * onGlThread. The finally block stops both servers even when a wait times out.
 */
package com.midaza.example;

import static com.midaza.gl.maps.MapTestHost.field;
import static com.midaza.gl.maps.MapTestHost.find;
import static com.midaza.gl.maps.MapTestHost.onGlThread;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.bumptech.glide.Glide;
import com.midaza.gl.data.model.FloorDataModel;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.maps.MapTestHost;
import com.midaza.gl.maps.Midaza;
import com.midaza.gl.maps.marker.SimpleLocationMarker;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.navigation.entity.ActionState;
import com.midaza.gl.navigation.entity.NaviInfo;
import com.midaza.gl.navigation.entity.NodeInfo;
import com.midaza.gl.navigation.entity.PartInfo;
import com.midaza.gl.navigation.listener.OnNavigateUpdateListener;
import com.midaza.gl.overlay.impl.SimpleImageMarker;
import com.midaza.gl.render.NamedLayer;
import com.midaza.gl.view.MapView;
import com.midaza.positionsdk.positioning.MidazaPositioning;
import com.midaza.positionsdk.positioning.Position;
import com.midaza.stubs.PositionServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the example app as its host would: starts the map data stand-in server (stubs/) on a free
 * port, points the SDK at it, launches ExampleActivity under Robolectric (the GL surface host
 * stand-in gives its map a surface), runs the main looper and prints what each step gave.
 * For positioning it starts the position stand-in server (its port goes to the Activity in the
 * Intent) and plays the devices: permissions, the device id, a gyroscope, and three beacons'
 * advertisements fed to the BLE scan callback.
 * Run it with: mvn -B -q test -Dtest=ExampleRunner -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRunner {

    /**
     * The steps must run in this order: each wait starts from the state the earlier steps left,
     * and the shown list is indexed by the order floors appeared.
     */
    @Test
    public void run() throws Exception {
        HttpServer server = MapTestHost.startDataServer();
        // Port 0 is passed, and the port in use is read back with getPort when the Intent is
        // built.
        PositionServer positionServer = PositionServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, because its onCreate already starts BLE
        // positioning.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN);
        Settings.System.putString(app.getContentResolver(), "android_id", "5f2a9c0e7d41b386");
        // A gyroscope is registered with the shadow SensorManager before launch, for the same
        // reason.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        try {
            Intent intent = new Intent(app, ExampleActivity.class).putExtra("positionPort", positionServer.getPort());
            // setup() runs create, start and resume, and visible() attaches the window, so the
            // markers get laid out and the width checks below can pass.
            ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup().visible();
            final ExampleActivity activity = controller.get();
            // midaza is package-private in the activity, so the runner reads it directly from the
            // same package.
            final Midaza midaza = controller.get().midaza;
            final MapView mapView = midaza.getMapView();
            MapTestHost.Floors reported = new MapTestHost.Floors();
            mapView.addOnFloorChangeListener(reported);
            // shown lists the floors the map reported, in order: entry 0 is the one loadMap drew,
            // entry 1 is the switch to B00001F02, and later entries come from the navigation.
            final List<String> shown = reported.shown;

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
            // the camera is the GL thread's: read there
            System.out.println(onGlThread(mapView, new Callable<String>() {
                @Override
                public String call() {
                    // The world point (30, 20) is the location the activity first set on
                    // B00001F02.
                    Coordinate location = mapView.worldCoordinate2ScreenCoordinate(new Coordinate(30, 20));
                    return String.format("updateLocation: (30, 20) on B00001F02, at screen (%.0f, %.0f)", location.x, location.y);
                }
            }));
            final View toyStore = find(midaza, SimpleImageMarker.class);
            final View locationMarker = find(midaza, SimpleLocationMarker.class);
            // Both expected screen points are computed once on the GL thread, so the wait below
            // compares the views against fixed numbers.
            final Coordinate[] expected = onGlThread(mapView, new Callable<Coordinate[]>() {
                @Override
                public Coordinate[] call() {
                    return new Coordinate[]{mapView.worldCoordinate2ScreenCoordinate(new Coordinate(57.5, 15)),
                            mapView.worldCoordinate2ScreenCoordinate(new Coordinate(40, 30))};
                }
            });
            waitFor("the marker and the moved location", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    Coordinate shop = expected[0];
                    Coordinate moved = expected[1];
                    // The shop marker is pinned by its bottom centre and the location marker by
                    // its centre, each within half a pixel; a width above zero shows layout has
                    // happened. For example, a 40 px wide shop marker at x 100 has its centre at
                    // 120.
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
            System.out.println(onGlThread(mapView, new Callable<String>() {
                @Override
                public String call() {
                    // The camera target is the world point under the view's centre.
                    Coordinate target = mapView.screenCoordinate2WorldCoordinate(mapView.getWidth() / 2f, mapView.getHeight() / 2f);
                    return String.format("camera: target (%.2f, %.2f), zoom %.2f, bearing %.0f", target.x, target.y,
                            mapView.getZoom(), mapView.getRotate());
                }
            }));

            // the POI search, the route and its simulated navigation, positioning
            waitFor("the POI search", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // coffeePlaces stays null until the activity's search callback stores its
                    // result.
                    return activity.coffeePlaces != null;
                }
            });
            StringBuilder places = new StringBuilder();
            for (Feature place : activity.coffeePlaces) {
                // The first place is preceded by a space and each later one by a comma.
                places.append(places.length() == 0 ? " " : ", ").append(place.getDisplay()).append(" (")
                        .append(place.getFloorId()).append(' ').append(place.getGeometry().getCentroid()).append(')');
            }
            System.out.println("POI search \"coffee\":" + places);

            // Iteration takes a snapshot, so the loop below can read the list while the listener
            // may still append to it.
            final List<NaviInfo> updates = new CopyOnWriteArrayList<>();
            midaza.getNavigateManager().addNavigateUpdateListener(new OnNavigateUpdateListener() {
                @Override
                public void onNavigateUpdate(NaviInfo naviInfo) {
                    updates.add(naviInfo);
                }

                @Override
                public void onMockPosition(NodeInfo nodeInfo) {
                }

                @Override
                public void onPauseNavi() {
                }

                @Override
                public void onResumeNavi() {
                }
            });
            toyStore.performClick(); // a tap on the marker asks for the route
            waitFor("the route", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The route counts as ready once the navigate manager holds at least one part.
                    return !midaza.getNavigateManager().getAllPartInfo().isEmpty();
                }
            });
            System.out.println("route (17.5, 12) on B00001F01 to (22, 44) on B00001F02:");
            for (PartInfo part : midaza.getNavigateManager().getAllPartInfo()) {
                // Lengths print with one decimal in a four-wide field; 12.345 prints as "12.3".
                System.out.println(String.format("  %s %4.1f m, then %s (%s)", part.getFloorId(), part.getLength(),
                        part.getNextAction().name(), part.getNextAction()));
            }
            // The simulated navigation steps every 500 ms on the looper clock, which plain idle()
            // never moves, so this wait advances it 50 ms per pass.
            waitAdvancing("the simulated navigation", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    NaviInfo last = updates.isEmpty() ? null : updates.get(updates.size() - 1);
                    // Only the latest update counts, and it must both announce arrival and have no
                    // length left.
                    return last != null && last.getNextAction() == ActionState.ACTION_ARRIVE && last.getRemainLength() == 0;
                }
            });
            ActionState action = null;
            // action starts as null, so the first update is always printed; after that, only an
            // update whose next action differs from the one before it is printed.
            for (NaviInfo info : updates) {
                if (info.getNextAction() != action) {
                    action = info.getNextAction();
                    System.out.println(String.format("navigation: %s at (%.1f, %.1f), %s, %.1f m to go", info.getFloorId(),
                            info.getOnLineX(), info.getOnLineY(), info.getNaviTip(), info.getTotalRemainLength()));
                }
            }
            // Entries 0 and 1 belong to loadMap and switchFloor, so the rest are the floors the
            // navigation showed.
            System.out.println("navigation: arrived; the map showed " + shown.subList(2, shown.size()) + " on the way");

            // two beacons of B00001F02 and one of B00001F01 heard by the radio
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // This is the LE scan callback that positioning registered, and the records are
            // delivered to it directly.
            BluetoothAdapter.LeScanCallback radio = shadowOf(adapter).getSingleLeScanCallback();
            // The second value of each call is the RSSI in dBm: -60, -75 and -65.
            radio.onLeScan(adapter.getRemoteDevice("C4:BE:84:00:00:01"), -60, iBeacon(10002, 2));
            radio.onLeScan(adapter.getRemoteDevice("C4:BE:84:00:00:02"), -75, iBeacon(10002, 4));
            radio.onLeScan(adapter.getRemoteDevice("C4:BE:84:00:00:03"), -65, iBeacon(10001, 3));
            final SimpleLocationMarker marker = find(midaza, SimpleLocationMarker.class);
            // Done when the SDK holds a result with a non-empty floor id and the location marker
            // sits on that result within 1e-6.
            waitAdvancing("the position", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    Position position = MidazaPositioning.get().getResult();
                    Coordinate shown = marker.getGeoCoordinate();
                    return position.getFloorId().length() > 0 && Math.abs(shown.x - position.getX()) < 1e-6
                            && Math.abs(shown.y - position.getY()) < 1e-6;
                }
            });
            Position position = MidazaPositioning.get().getResult();
            System.out.println("positioning: 3 beacons gave floor " + position.getFloorId()
                    + "; handed to updateLocation, the location marker moved to the position on " + marker.getFloorId());

            // The activity is paused and stopped, the map is taken off screen, and then destroy
            // runs onDestroy, which releases positioning and the map.
            controller.pause().stop();
            MapTestHost.offScreen(midaza);
            controller.destroy();
            Glide.tearDown();
        } finally {
            // This runs even when a wait throws, so neither server outlives the test.
            positionServer.stop();
            MapTestHost.stopDataServer(server);
        }
    }

    /** The renderer's layers and the feature count of each collection of the graph it drew, read on the GL thread. */
    private static String drawn(final MapView mapView) throws Exception {
        // The renderer is read by reflection: the layer list sits inside the renderer's layers
        // field, and the feature collections sit in the planar graph's dataMap.
        return onGlThread(mapView, new Callable<String>() {
            @Override
            public String call() throws Exception {
                Object renderer = field(mapView, "renderer");
                StringBuilder text = new StringBuilder();
                List<?> layers = (List<?>) field(field(renderer, "layers"), "layers");
                text.append(layers.size()).append(" layers (");
                for (int i = 0; i < layers.size(); i++) {
                    text.append(i == 0 ? "" : ", ").append(((NamedLayer) layers.get(i)).getName());
                }
                text.append("), features:");
                Map<?, ?> graph = (Map<?, ?>) field(field(renderer, "planarGraph"), "dataMap");
                // A collection missing from the graph counts as 0 features.
                for (String name : new String[]{"frame", "area", "facility"}) {
                    FeatureCollection collection = (FeatureCollection) graph.get(name);
                    text.append(' ').append(name).append(' ').append(collection == null ? 0 : collection.getFeatures().size());
                }
                return text.toString();
            }
        });
    }

    /** Runs the main looper, moving the clock on, until the step is done (for steps timed on it). */
    private static void waitAdvancing(String step, Callable<Boolean> done) throws Exception {
        // The limit is 60 s here against 30 s in waitFor, because these steps run on the advanced
        // clock.
        long end = System.currentTimeMillis() + 60000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + step);
            }
            // idleFor moves the looper clock on by 50 ms and runs the tasks due by then; the sleep
            // gives the background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** An iBeacon advertisement: the Apple header, a proximity UUID, major, minor, tx power. */
    private static byte[] iBeacon(int major, int minor) {
        // The record has 30 bytes: a 9-byte header, 16 UUID bytes at indexes 9 to 24, major at 25
        // and 26, minor at 27 and 28, and tx power at 29.
        byte[] record = new byte[30];
        byte[] head = {2, 1, 6, 0x1a, (byte) 0xff, 0x4c, 0, 2, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        for (int i = 9; i < 25; i++) {
            // Each UUID byte is 0xa0 plus its index, which gives 0xa9 through 0xb8.
            record[i] = (byte) (0xa0 + i);
        }
        // Major and minor are stored big-endian. For major 10002, 10002 >> 8 is 39 and the low
        // byte is 10002 - 39 × 256 = 18.
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        // The tx power is stored as a signed byte.
        record[29] = (byte) -59;
        return record;
    }

    /** Runs the main looper until the step is done; the GL, network and loader threads work meanwhile. */
    private static void waitFor(String step, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + step);
            }
            // idle() runs only the tasks already due and leaves the clock where it is.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
