/*
 * Exercises the navigation manager alone, without a map. A local data server answers route
 * requests, and the test thread turns the Robolectric main looper so that request and navigation
 * callbacks run. Each test makes a manager with an app key and registers a shared listener that
 * counts successes and failure codes. Most tests then request the same two-floor route and check
 * its parts, a simulated walk to arrival, or a position snapped onto the route. await is the
 * common wait: it idles the looper in 20 ms steps for up to 20 seconds and fails if the condition
 * never holds.
 */
package com.midaza.gl.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.midaza.gl.maps.MapTestHost;
import com.midaza.gl.navigation.entity.ActionState;
import com.midaza.gl.navigation.entity.NaviInfo;
import com.midaza.gl.navigation.entity.NodeInfo;
import com.midaza.gl.navigation.entity.PartInfo;
import com.midaza.gl.navigation.exception.NavigateException;
import com.midaza.gl.navigation.listener.OnNavigateRequestListener;
import com.midaza.gl.navigation.listener.OnNavigateUpdateListener;
import com.midaza.stubs.MapDataServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Route requests and simulated navigation through the navigation manager, against the route
 * stand-in (GET /navi of MapDataServer over stubs/data/roads.json).
 */
@RunWith(RobolectricTestRunner.class)
public class NavigateManagerTest {

    private HttpServer server;
    private INavigateManager manager;
    private final List<Integer> failures = new ArrayList<>();
    private int successes;

    /**
     * One listener for every manager this class makes, including the replacement in the
     * refused-key test, so its counters cover the whole test.
     */
    private final OnNavigateRequestListener requests = new OnNavigateRequestListener() {
        @Override
        public void onRequestSucceed() {
            successes++;
        }

        @Override
        public void onRequestFailed(NavigateException e) {
            failures.add(e.getCode());
        }
    };

    @Before
    public void start() throws Exception {
        server = MapTestHost.startDataServer();
        manager = NavigateFactory.createNavigateManager("demo-app-key");
        manager.setNavigateRequestListener(requests);
    }

    @After
    public void stop() {
        // The manager is destroyed before the server stops; in the refused-key test this destroys
        // the replacement.
        manager.destroy();
        MapTestHost.stopDataServer(server);
    }

    /** From the Coffee Corner on the ground floor to the Coffee Lounge upstairs, by the elevator. */
    private void requestTwoFloorRoute() {
        manager.requestRoute(17.5, 12, "B00001F01", 22, 44, "B00001F02");
        // Waits for either answer, so a failure ends the wait at once and the next assert reports
        // it.
        await(() -> successes + failures.size() > 0);
        assertEquals(1, successes);
    }

    @Test
    public void routeOverTwoFloorsComesBackAsPartsWithTurnsAndFloors() {
        requestTwoFloorRoute();
        List<String> parts = new ArrayList<>();
        for (PartInfo part : manager.getAllPartInfo()) {
            parts.add(part.getFloorId() + " " + part.getFloorHeight() + " (" + part.getStartNode().getX() + ","
                    + part.getStartNode().getY() + ")-(" + part.getEndNode().getX() + "," + part.getEndNode().getY()
                    + ") " + part.getNextAction().name() + " " + part.getDistance());
        }
        // Each part gives its floor, height, start and end nodes, the action at its end and the
        // route length left after it; the first part is 15 long, so 146.5 + 15 = 161.5 from the
        // start.
        assertEquals("[B00001F01 1 (17.5,15.0)-(17.5,30.0) ACTION_TURN_RIGHT 146.5,"
                + " B00001F01 1 (17.5,30.0)-(70.0,30.0) ACTION_TURN_LEFT 94.0,"
                + " B00001F01 1 (70.0,30.0)-(70.0,45.0) ACTION_UPSTAIRS 79.0,"
                + " B00001F02 2 (70.0,45.0)-(70.0,30.0) ACTION_TURN_RIGHT 64.0,"
                + " B00001F02 2 (70.0,30.0)-(20.0,30.0) ACTION_TURN_RIGHT 14.0,"
                + " B00001F02 2 (20.0,30.0)-(20.0,44.0) ACTION_ARRIVE 0.0]", parts.toString());
        List<PartInfo> all = manager.getAllPartInfo();
        // the places the route meets: the start shop, the elevator it leaves upstairs, the end shop
        assertEquals(11001000L, all.get(0).getStartCategoryId());
        assertEquals(24091000L, all.get(3).getStartCategoryId());
        assertEquals(11001000L, all.get(5).getEndCategoryId());
        // Each floor is listed once, in route order.
        assertEquals("[B00001F01, B00001F02]", manager.getAllFloorId().toString());
        // The F02 route is one feature whose line string writes each joint twice, the same text
        // the navigation layer shows upstairs.
        assertEquals("LINESTRING (70 45, 70 30, 70 30, 20 30, 20 30, 20 44)",
                manager.getRouteByFloorId("B00001F02").getFeatures().get(0).getGeometry().toText());
    }

    @Test
    public void simulationRunsToArrivalWithTheRemainingLengthFalling() {
        requestTwoFloorRoute();
        List<NaviInfo> updates = collectUpdates(true);
        // The true first argument starts a simulation; its mock positions are fed back through
        // collectUpdates(true).
        manager.start(true, 5, 100);
        assertTrue(manager.isNavigating());
        // The walk is over once the last update both says ACTION_ARRIVE and has a remaining length
        // of 0.
        await(() -> !updates.isEmpty() && updates.get(updates.size() - 1).getNextAction() == ActionState.ACTION_ARRIVE
                && updates.get(updates.size() - 1).getRemainLength() == 0);

        List<ActionState> actions = new ArrayList<>();
        List<String> floors = new ArrayList<>();
        double remain = Double.MAX_VALUE;
        for (NaviInfo info : updates) {
            // The total remaining length must never rise from one update to the next.
            assertTrue(info.getTotalRemainLength() <= remain);
            remain = info.getTotalRemainLength();
            // Runs of the same action or floor fold into one entry, so the lists record only
            // changes.
            if (actions.isEmpty() || actions.get(actions.size() - 1) != info.getNextAction()) {
                actions.add(info.getNextAction());
            }
            if (floors.isEmpty() || !floors.get(floors.size() - 1).equals(info.getFloorId())) {
                floors.add(info.getFloorId());
            }
        }
        // 161.5 is the whole route: 15 + 52.5 + 15 on F01 and 15 + 50 + 14 on F02.
        assertEquals(161.5, updates.get(0).getTotalRemainLength(), 1e-9);
        // These are the ActionState toString texts, not the name() values used above; the two
        // right turns upstairs fold into one entry, so five actions remain of six.
        assertEquals("[右转, 左转, 上楼, 右转, 到达终点]", actions.toString());
        assertEquals("[B00001F01, B00001F02]", floors.toString());
        assertEquals("直行0米后到达终点", updates.get(updates.size() - 1).getNaviTip());
        // The last snapped position lies on the final part's line, x = 20.
        assertEquals(20, updates.get(updates.size() - 1).getOnLineX(), 1e-9);
    }

    @Test
    public void aRouteTheServerRefusesReachesOnRequestFailed() {
        // the route stand-in answers 401 to an app key it does not list
        manager.destroy();
        manager = NavigateFactory.createNavigateManager("unlisted-app-key");
        manager.setNavigateRequestListener(requests);
        manager.requestRoute(17.5, 12, "B00001F01", 22, 44, "B00001F02");
        await(() -> successes + failures.size() > 0);
        // The refused key yields only SERVER_ERROR, with no success.
        assertEquals(Arrays.asList(NavigateException.SERVER_ERROR), failures);
    }

    @Test
    public void aPositionSnapsToTheRouteOnItsOwnFloor() {
        requestTwoFloorRoute();
        List<NaviInfo> updates = collectUpdates(false);
        // upstairs, right above the route's first part (17.5,15)-(17.5,30) on F1; F2's route is
        // nearest at (20,30), where its last part starts
        manager.updatePosition("B00001F02", 17.5, 22, 0);
        await(() -> !updates.isEmpty());
        NaviInfo info = updates.get(0);
        assertEquals("B00001F02", info.getFloorId());
        assertEquals(20, info.getOnLineX(), 1e-9);
        assertEquals(30, info.getOnLineY(), 1e-9);
        // The snapped point begins the last part, so the next action is arrival.
        assertEquals(ActionState.ACTION_ARRIVE, info.getNextAction());
    }

    /**
     * Collects the manager's NaviInfo updates; with followMockPositions, each mock position is
     * handed back to updatePosition, as Midaza.updateLocation's marker frames do.
     */
    private List<NaviInfo> collectUpdates(final boolean followMockPositions) {
        // Filled from the listener while the looper runs; callers read it only after await.
        final List<NaviInfo> updates = new ArrayList<>();
        manager.addNavigateUpdateListener(new OnNavigateUpdateListener() {
            @Override
            public void onNavigateUpdate(NaviInfo info) {
                updates.add(info);
            }

            @Override
            public void onMockPosition(NodeInfo info) {
                if (followMockPositions) {
                    manager.updatePosition(info.getFloorId(), info.getX(), info.getY(), 0);
                }
            }

            @Override
            public void onPauseNavi() {
            }

            @Override
            public void onResumeNavi() {
            }
        });
        return updates;
    }

    /** Runs the main looper, moving the clock on, until the condition holds. */
    private static void await(Callable<Boolean> condition) {
        // Wall-clock deadline, 20 seconds from the first check.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call() && System.currentTimeMillis() < end) {
                // idleFor moves Robolectric's clock on 20 ms and runs the main looper's messages
                // that are due by then, including delayed ones; the short sleep gives other
                // threads time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(5);
            }
            // Checked once more after the loop, so a timeout fails with "timed out".
            assertTrue("timed out", condition.call());
        } catch (Exception e) {
            // Exceptions from the condition or the sleep are wrapped; the timed-out AssertionError
            // is an Error, not an Exception, so it passes through unwrapped.
            throw new AssertionError(e);
        }
    }
}
