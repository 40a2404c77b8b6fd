package com.xiaomi.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.xiaomi.push.service.XMPushService;
import com.xiaomi.smack.l;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TMemoryBuffer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
// instrumented, so StatsManager reads the time from Robolectric's clock
@Config(instrumentedPackages = "com.xiaomi.stats")
public class StatsManagerTest {

    private final com.xiaomi.channel.commonutils.stats.a cache =
            com.xiaomi.channel.commonutils.stats.a.a();

    @Before
    public void emptyTheSharedCache() {
        cache.c().clear();
    }

    /** Bytes the packet takes when written. */
    private static int written(com.xiaomi.push.thrift.c packet) throws Exception {
        TMemoryBuffer buffer = new TMemoryBuffer(16);
        packet.b(new TBinaryProtocol.Factory().getProtocol(buffer));
        return buffer.length();
    }

    private static int written(com.xiaomi.push.thrift.b event) throws Exception {
        TMemoryBuffer buffer = new TMemoryBuffer(16);
        event.b(new TBinaryProtocol.Factory().getProtocol(buffer));
        return buffer.length();
    }

    @Test
    public void uploadsTheOldestEventsThatFitTheBudgetAndKeepsTheRest() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        ShadowConnectivityManager network =
                shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Robolectric's NetworkInfo leaves the type name unset
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        network.setActiveNetworkInfo(wifi);
        XMPushService service = Robolectric.buildService(XMPushService.class).create().get();
        StatsManager manager = StatsManager.getInstance();
        manager.initialize(service, new l("push.example"));
        manager.setUploadInterval(3600);

        List<com.xiaomi.push.thrift.b> recorded = new ArrayList<>();
        for (int n = 0; n < 60; n++) {
            com.xiaomi.push.thrift.b event = manager.createEvent();
            manager.recordEvent(event);
            recorded.add(event);
        }
        // an event made with a context carries the network type and the connection's host
        assertEquals("push.example", recorded.get(0).h);
        assertEquals("WIFI", recorded.get(0).b);

        // online: 750 bytes, the oldest events first, the rest stay cached
        com.xiaomi.push.thrift.c packet = manager.getUploadData();
        int sent = packet.b.size();
        assertTrue(sent > 0 && sent < 60);
        assertEquals(recorded.subList(0, sent), packet.b);
        assertEquals(60 - sent, cache.b());
        assertNull(packet.d);
        assertTrue(written(packet) <= 750);
        assertTrue(written(packet) + written(recorded.get(sent)) > 750);

        // offline: 375 bytes, and the packet carries the device id
        network.setActiveNetworkInfo(null);
        com.xiaomi.push.thrift.c offline = manager.getUploadData();
        assertEquals("device-7", offline.d);
        assertEquals(recorded.subList(sent, sent + offline.b.size()), offline.b);
        assertTrue(written(offline) <= 375);
        assertTrue(written(offline) + written(recorded.get(sent + offline.b.size())) > 375);
        assertEquals(60 - sent - offline.b.size(), cache.b());
    }

    @Test
    public void theIntervalIsCappedAtSevenDaysAndExpiresUntilItChanges() {
        StatsManager manager = new StatsManager();
        manager.recordEvent(new com.xiaomi.push.thrift.b());
        manager.setUploadInterval(0);
        assertFalse(manager.shouldUpload());

        // 3,000,000 s is over seven days (and over an int of milliseconds): it is cut to 604,800,000 ms
        manager.setUploadInterval(3000000);
        ShadowSystemClock.advanceBy(Duration.ofMillis(604800000));
        assertTrue(manager.shouldUpload());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertFalse(manager.shouldUpload());
        assertFalse(manager.isEnabled());

        // the same interval again does not restart the timer; another one does
        manager.setUploadInterval(3000000);
        assertFalse(manager.shouldUpload());
        manager.setUploadInterval(60);
        assertTrue(manager.shouldUpload());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        assertFalse(manager.shouldUpload());
    }

    @Test
    public void anEventMadeWithoutAContextQueuesACounterEvent() {
        StatsManager manager = new StatsManager();
        com.xiaomi.push.thrift.b event = manager.createEvent();

        assertEquals(0, event.a_3);
        assertEquals(1, event.c);
        assertEquals(1, cache.b());
        com.xiaomi.push.thrift.b counter = (com.xiaomi.push.thrift.b) cache.c().getFirst().c;
        assertEquals(com.xiaomi.push.thrift.a.CHANNEL_STATS_COUNTER.a(), counter.a_3);
        assertEquals(1000, counter.c);
        assertEquals(event.g, counter.g);
        assertTrue(manager.isEnabled());
        assertTrue(manager.shouldUpload());
    }
}
