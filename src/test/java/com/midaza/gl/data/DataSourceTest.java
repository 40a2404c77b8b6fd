/*
 * Robolectric tests of the map data source and the POI searcher against a local HTTP map data
 * server. Before each test a new server starts on a free port and the engine's memory cache is
 * cleared; after it the server stops. Each test starts the engine with an app key, asks for
 * floors, planar graphs or POI matches, and blocks in Result.await, which drains the main looper
 * until a callback lands. Two tests instead point the SDK at a server of their own, one that
 * returns an error page and one that holds requests open, to check how failures are reported and
 * how cancelling behaves.
 */
package com.midaza.gl.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.midaza.gl.MapEngine;
import com.midaza.gl.data.model.FloorDataModel;
import com.midaza.gl.data.model.PlanarGraph;
import com.midaza.gl.exception.DataException;
import com.midaza.gl.maps.MapTestHost;
import com.midaza.gl.model.Feature;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The data source and POI search against the stand-in map data server (stubs/data).
 */
@RunWith(RobolectricTestRunner.class)
public class DataSourceTest {

    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // a new port per test also keeps OkHttp's disk cache from answering across tests
        server = MapTestHost.startDataServer();
        // Clearing the engine's memory cache keeps a graph cached by an earlier test from
        // answering here, so the same-instance checks below start from an empty cache.
        MapEngine.clearMemoryCache();
    }

    @After
    public void stopServer() {
        MapTestHost.stopDataServer(server);
    }

    /**
     * createDataSource reads the app key given to start; with a null key it throws, as the last
     * test shows.
     */
    private static IDataSource dataSource(String appKey) {
        MapEngine.start(RuntimeEnvironment.getApplication(), appKey);
        return MapEngine.createDataSource();
    }

    @Test
    public void loadsFloorsAndPlanarGraphsThroughTheMemoryCache() {
        IDataSource source = dataSource("demo-app-key");

        Result<List<FloorDataModel>> floors = new Result<>();
        source.requestFloorWithBuilding("B00001", floors);
        // Floors come back with F02 ahead of F01; only F01 is the default floor, and its seq is 1.
        List<FloorDataModel> list = floors.await().value;
        assertEquals("B00001F02", list.get(0).getFloorId());
        assertEquals("B00001F01", list.get(1).getFloorId());
        assertEquals(2, list.size());
        assertTrue(list.get(1).isDefaultFloor() && !list.get(0).isDefaultFloor());
        assertEquals(1, list.get(1).getSeq());
        Result<List<FloorDataModel>> byMap = new Result<>();
        source.requestFloorWithMap("M00001", byMap);
        assertEquals("B00001F01", byMap.await().value.get(1).getFloorId());

        Result<PlanarGraph> first = new Result<>();
        source.requestPlanarGraph("B00001F01", first);
        PlanarGraph graph = first.await().value;
        assertEquals("B00001F01", graph.getFloorId());
        // The floor graph has five area features; its facility layer comes back with two.
        assertEquals(5, graph.getFeatureCollectionByName("area").getFeatures().size());
        // the facility without a geometry is dropped, the two points stay
        assertEquals(2, graph.getFeatureCollectionByName("facility").getFeatures().size());
        Feature shop = graph.getFeatureCollectionByName("area").getFeatures().get(0);
        assertEquals("Coffee Corner", shop.getDisplay());
        assertEquals("B00001F01", shop.getFloorId());
        assertEquals(11001000L, shop.getCategory());
        // Coffee Corner's centre is (17.5, 15), the same point the search test below prints as
        // POINT (17.5 15).
        assertEquals(17.5, shop.getCenter().x, 1e-9);
        assertEquals(15, shop.getCenter().y, 1e-9);
        assertEquals(100, graph.getEnvelopeRect().maxX, 1e-9);
        assertEquals(60, graph.getEnvelopeRect().maxY, 1e-9);
        // The envelope reaches (100, 60), and the map centre (50, 30) is half of each.
        assertEquals(50, graph.getMapCenterX(), 1e-9);
        assertEquals(30, graph.getMapCenterY(), 1e-9);

        // the second request is the cached graph itself; after clearCache it is fetched anew
        Result<PlanarGraph> second = new Result<>();
        source.requestPlanarGraph("B00001F01", second);
        assertSame(graph, second.await().value);
        source.clearCache();
        Result<PlanarGraph> third = new Result<>();
        source.requestPlanarGraph("B00001F01", third);
        assertNotSame(graph, third.await().value);
        assertEquals(5, third.value.getFeatureCollectionByName("area").getFeatures().size());
    }

    @Test
    public void failsOnABadAppKeyAndOnUnknownIds() {
        Result<PlanarGraph> badKey = new Result<>();
        dataSource("not-a-key").requestPlanarGraph("B00001F01", badKey);
        // A bad key ends in onFailure. The error is compared to DataException.appKeyError by
        // message, not by identity.
        assertEquals(DataException.appKeyError().getMessage(), badKey.await().error.getMessage());

        IDataSource source = dataSource("demo-app-key");
        Result<PlanarGraph> unknownFloor = new Result<>();
        source.requestPlanarGraph("B00001F09", unknownFloor);
        // An unknown floor id and an unknown building id only have to fail; the kind of error is
        // not pinned.
        assertNotNull(unknownFloor.await().error);
        Result<List<FloorDataModel>> unknownBuilding = new Result<>();
        source.requestFloorWithBuilding("B00009", unknownBuilding);
        assertNotNull(unknownBuilding.await().error);
    }

    /** A server of its own on a free port, the SDK pointed at it (stopDataServer clears the setting). */
    private static HttpServer otherServer(HttpHandler handler) throws Exception {
        // Port 0 lets the system choose a free port, which getAddress reports back for the server
        // property.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", handler);
        other.start();
        System.setProperty("midaza.server", "http://127.0.0.1:" + other.getAddress().getPort());
        return other;
    }

    @Test
    public void anErrorPageForAMapIsAFailure() throws Exception {
        HttpServer errorPage = otherServer(exchange -> {
            byte[] page = "<html><body>Service unavailable</body></html>".getBytes(StandardCharsets.UTF_8);
            // A 503 status with an HTML body must end in onFailure carrying the serviceBodyNull
            // message.
            exchange.sendResponseHeaders(503, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        try {
            Result<List<FloorDataModel>> byMap = new Result<>();
            dataSource("demo-app-key").requestFloorWithMap("M00001", byMap);
            assertEquals(DataException.serviceBodyNull().getMessage(), byMap.await().error.getMessage());
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it running.
            errorPage.stop(0);
        }
    }

    @Test
    public void cancelAllWhileTheCancelledCallsEndOnOkHttpThreads() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        HttpServer holding = otherServer(exchange -> {
            try {
                // Every request blocks here until the latch is released, so the calls are still in
                // flight when cancelAll runs.
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        try {
            IDataSource source = dataSource("demo-app-key");
            // A thousand requests for one floor give cancelAll a long list to walk. There is no
            // assertion: the test passes if cancelAll returns without throwing while the cancelled
            // calls leave that list.
            for (int i = 0; i < 1000; i++) {
                source.requestPlanarGraph("B00001F01", new Result<PlanarGraph>());
            }
            // the first calls are in flight: cancelling them ends them on OkHttp's threads, which
            // take them off the list while cancelAll still walks it
            source.cancelAll();
        } finally {
            // The latch is released in finally, so the blocked handler threads finish and stop(0)
            // can complete.
            release.countDown();
            holding.stop(0);
        }
    }

    @Test
    public void searchesPoisAcrossFloors() {
        // The searcher comes from the factory, not from MapEngine, and its matches span both
        // floors of B00001.
        IPoiSearcher searcher = IDataSourceFactory.createPoiSearcher();
        Result<List<Feature>> coffee = new Result<>();
        searcher.searchPoi("B00001", "coffee", coffee);
        List<String> found = new ArrayList<>();
        for (Feature feature : coffee.await().value) {
            found.add(feature.getId() + " " + feature.getFloorId() + " " + feature.getDisplay()
                    + " " + feature.getCategory() + " " + feature.getGeometry().getCentroid());
        }
        // sort(null) uses natural string order, so the check does not depend on which floor
        // answered first; the ids put F01 ahead of F02.
        found.sort(null);
        assertEquals("[B00001F01A01 B00001F01 Coffee Corner 11001000 POINT (17.5 15),"
                + " B00001F02A04 B00001F02 Coffee Lounge 11001000 POINT (20 45)]", found.toString());

        Result<List<Feature>> none = new Result<>();
        searcher.searchPoi("B00001", "zebra", none);
        // A keyword that matches nothing arrives through onResponse as an empty list, not through
        // onFailure.
        assertTrue(none.await().value.isEmpty());
    }

    @Test
    public void createDataSourceNeedsAnAppKey() {
        MapEngine.start(RuntimeEnvironment.getApplication(), null);
        // start accepts a null key; the IllegalArgumentException comes only when a data source is
        // asked for.
        assertThrows(IllegalArgumentException.class, MapEngine::createDataSource);
    }

    /** Records the callback, which the code posts to the main looper from OkHttp's thread. */
    static final class Result<T> implements CallBack<T> {
        /**
         * Whichever callback fires sets value or error; done records that one of them has fired.
         */
        T value;
        Exception error;
        boolean done;

        @Override
        public void onResponse(T t) {
            value = t;
            done = true;
        }

        @Override
        public void onFailure(Exception e) {
            error = e;
            done = true;
        }

        /**
         * Polls for up to 10 seconds. Each pass idles the main looper so posted callbacks run,
         * then sleeps 5 ms so OkHttp's threads can progress. If no callback ever came, the test
         * fails with "no callback".
         */
        Result<T> await() {
            long end = System.currentTimeMillis() + 10000;
            while (!done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            assertTrue("no callback", done);
            return this;
        }
    }
}
