package com.midaza.positionsdk.positioning;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;

import com.midaza.positionsdk.positioning.device.DeviceIdUtils;
import com.midaza.positionsdk.positioning.options.MidazaPositioningOptions;
import com.midaza.positionsdk.positioning.scan.motion.MotionSensor;
import com.midaza.positionsdk.positioning.sup.OnPositioningListener;
import com.midaza.stubs.PositionServer;
import com.yanzhenjie.nohttp.NoHttp;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MidazaPositioningTest {

    private static final int PERIOD = 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final MidazaPositioning positioning = MidazaPositioning.get();
    /** Positions and error codes, in the order the listener heard them (on the result thread). */
    private final List<Object> heard = new CopyOnWriteArrayList<>();
    /** How many of them next() has handed out; the result thread may deliver before next() runs. */
    private int read;
    private PositionServer server;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN);
        Settings.System.putString(app.getContentResolver(), "android_id", "5f2a9c0e7d41b386");
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        positioning.init(app);
        positioning.registerListener(new OnPositioningListener() {
            @Override
            public void onError(int code) {
                heard.add(code);
            }

            @Override
            public void onPositioningResult(Position location) {
                heard.add(location);
            }
        });
    }

    @After
    public void tearDown() {
        positioning.release();
        if (server != null) {
            server.stop();
        }
    }

    private void start(int port) {
        MidazaPositioningOptions options = new MidazaPositioningOptions();
        options.setUrl("http://127.0.0.1:");
        options.setPort(port);
        options.setPeriod(PERIOD);
        options.setUseCallback(true);
        positioning.addOpitions(options);
    }

    /** Runs the main looper until the listener has heard something not yet handed out. */
    private Object next() throws InterruptedException {
        for (int i = 0; i < 1000 && heard.size() == read; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("listener heard nothing", heard.size() > read);
        return heard.get(read++);
    }

    private static byte[] iBeacon(int major, int minor) {
        byte[] r = new byte[30];
        byte[] head = {2, 1, 6, 0x1a, (byte) 0xff, 0x4c, 0, 2, 0x15};
        System.arraycopy(head, 0, r, 0, head.length);
        for (int i = 9; i < 25; i++) {
            r[i] = (byte) (0xa0 + i); // proximity uuid
        }
        r[25] = (byte) (major >> 8);
        r[26] = (byte) major;
        r[27] = (byte) (minor >> 8);
        r[28] = (byte) minor;
        r[29] = (byte) -59; // tx power
        return r;
    }

    @Test
    public void aBatchReachesTheStandInAndTheListenerGetsItsPosition() throws Exception {
        server = PositionServer.start(0);
        start(server.getPort());
        assertTrue(positioning.startBlePosition());

        // two beacons of floor B00001F02 (y 10 and 50) and one of B00001F01
        BluetoothAdapter.LeScanCallback radio = shadowOf(adapter).getSingleLeScanCallback();
        radio.onLeScan(adapter.getRemoteDevice("C4:BE:84:00:00:01"), -60, iBeacon(10002, 2));
        radio.onLeScan(adapter.getRemoteDevice("C4:BE:84:00:00:02"), -75, iBeacon(10002, 4));
        radio.onLeScan(adapter.getRemoteDevice("C4:BE:84:00:00:03"), -65, iBeacon(10001, 3));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(PERIOD));

        Position position = (Position) next();
        assertEquals("B00001F02", position.getFloorId());
        assertEquals(DeviceIdUtils.getDeviceId(app), position.getMacAddress());
        // the centroid leans to the stronger beacon at y 10
        assertTrue(position.getY() > 10 && position.getY() < 30);
        assertSame(position, positioning.getResult());
    }

    @Test
    public void afterStopAStartedPositioningReachesTheStandInAgain() throws Exception {
        server = PositionServer.start(0);
        start(server.getPort());
        assertTrue(positioning.startBlePosition());
        positioning.stop();
        assertTrue(positioning.startBlePosition());

        BluetoothAdapter.LeScanCallback radio = shadowOf(adapter).getSingleLeScanCallback();
        radio.onLeScan(adapter.getRemoteDevice("C4:BE:84:00:00:01"), -60, iBeacon(10002, 2));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(PERIOD));
        assertEquals("B00001F02", ((Position) next()).getFloorId());
    }

    @Test
    public void anEmptyBatchAndBluetoothOffReportErrorCodes() throws Exception {
        start(1);
        assertTrue(positioning.startBlePosition());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(PERIOD));
        assertEquals(10006, next());

        positioning.stop();
        shadowOf(adapter).setEnabled(false);
        assertFalse(positioning.startBlePosition());
        assertEquals(10000, next());
    }

    @Test
    public void theGyroscopeAboveAndBelowTheThresholdGivesIsMove() {
        MidazaPositioningOptions options = new MidazaPositioningOptions();
        options.setBase(0.5);
        positioning.addOpitions(options);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscope = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        // magnitudes 0.51 and 0.49 rad/s: the second is above the 0.48 default, below the 0.5 set
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(gyroscope, new float[]{0.4f, 0.3f, 0.1f}).build());
        assertTrue(MotionSensor.getInstance().isMove());
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(gyroscope, new float[]{0.4f, 0.28f, 0f}).build());
        assertFalse(MotionSensor.getInstance().isMove());
    }

    @Test
    public void initStartsTheClientOnALibraryNotYetInitialized() throws Exception {
        // as in a fresh process: NoHttp not initialized by anyone
        Field client = NoHttp.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(null, null);
        positioning.init(app);
    }

    @Test
    public void aListenerRegisteredDuringADeliveryLeavesTheResultThreadRunning() throws Exception {
        final OnPositioningListener late = new OnPositioningListener() {
            @Override
            public void onError(int code) {
            }

            @Override
            public void onPositioningResult(Position location) {
            }
        };
        positioning.registerListener(new OnPositioningListener() {
            @Override
            public void onError(int code) {
                positioning.registerListener(late);
            }

            @Override
            public void onPositioningResult(Position location) {
            }
        });
        start(1);
        assertTrue(positioning.startBlePosition());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(PERIOD));
        assertEquals(10006, next());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(PERIOD));
        assertEquals(10006, next());
    }

    @Test
    public void releaseUnregistersTheGyroscopeAndInitRegistersItAgain() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscope = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(gyroscope, new float[]{0f, 0f, 0f}).build());
        assertFalse(MotionSensor.getInstance().isMove());

        positioning.release();
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(gyroscope, new float[]{1f, 1f, 1f}).build());
        assertFalse(MotionSensor.getInstance().isMove());

        positioning.init(app);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(gyroscope, new float[]{1f, 1f, 1f}).build());
        assertTrue(MotionSensor.getInstance().isMove());
    }
}
