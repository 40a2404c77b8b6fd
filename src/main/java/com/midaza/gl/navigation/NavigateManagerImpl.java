/*
 * Plans a route between two map points through a routing engine, keeps the resulting list of path
 * parts, and derives floor lists, per-floor line geometry and live navigation state from it.
 * Position updates go to one background HandlerThread, are snapped to the best part on the given
 * floor, and the resulting NaviInfo is posted to the main thread for each update listener. In mock
 * mode an inner handler on that same thread sends one point cut from the parts per interval, and
 * while paused it counts seconds to resume by itself. start() does nothing until a route has
 * arrived through the request listener. clear() and stop() reset the flags and handlers, and
 * destroy() also releases the engine.
 */
package com.midaza.gl.navigation;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.navigation.entity.NaviInfo;
import com.midaza.gl.navigation.entity.NodeInfo;
import com.midaza.gl.navigation.entity.PartInfo;
import com.midaza.gl.navigation.exception.NavigateException;
import com.midaza.gl.navigation.listener.OnNavigateRequestListener;
import com.midaza.gl.navigation.listener.OnNavigateUpdateListener;
import com.midaza.gl.navigation.route.RouteOperate;
import com.midaza.gl.navigation.route.RouteOperateFactory;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * Class Info
 *
 * 关于路网搜路和导航功能实现
 *
 */
class NavigateManagerImpl implements INavigateManager
{
    // -------------------------------------------------------------Field

    private boolean mockMode = true; // 是否为模拟模式
    private boolean paused = false; // 模拟移动是否暂停
    private boolean navigating = false; // 是否正在导航
    private boolean autoResume = false; // 是否自动恢复
    private long mockInterval = 1000L; // 模拟位置回调的时间间隔
    /**
     * Set only by pause(), which raises any value below 3000 ms to 3000 ms.
     */
    private long resumeDelay = 3000L; // 恢复导航延时
    /**
     * Read by the mock handler on the NaviThread, so start() and clear() assign a new list rather
     * than filling this one in place.
     */
    private List<NodeInfo> mockPoints = new ArrayList<>(); // 模拟位置数组
    private MockNavigateHandler navHandler = null; // 模拟定位线程
    /**
     * Assigned a new list by a successful route request and by clear(), so readers on the
     * NaviThread keep the list they took.
     */
    private List<PartInfo> parts = new ArrayList<>(); // 路网段部分信息
    private List<PartInfo> partCopies = new ArrayList<>(); // parts副本
    /**
     * Filled lazily by getAllFloorId() and emptied by clear().
     */
    private List<String> floorIds = new ArrayList<>();
    /**
     * Filled lazily by buildRoutesByFloor() while empty and emptied by clear().
     */
    private HashMap<String, FeatureCollection> routesByFloor = new HashMap<>();
    private GeometryFactory geometryFactory = null;
    private OnNavigateRequestListener requestListener = null;
    /**
     * Copy-on-write, so listeners added or removed while a dispatch loop runs on the NaviThread or
     * the main thread do not break that loop's iteration.
     */
    private List<OnNavigateUpdateListener> updateListeners = new CopyOnWriteArrayList<>();
    private RouteOperate routeEngine = null;
    /**
     * Both this handler and navHandler use the NaviThread's looper, so position updates and mock
     * ticks run one after another on the same thread.
     */
    private Handler workHandler = null;
    private HandlerThread naviThread = null;
    /**
     * Created when the manager is built and bound to the main looper; updatePosition delivers
     * onNavigateUpdate through it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());


    // -------------------------------------------------------------Constructor

    public NavigateManagerImpl(String appKey, Type type)
    {
        // The factory picks the routing implementation from the type and app key; results reach
        // the manager only through the listener set in setNavigateRequestListener.
        routeEngine = RouteOperateFactory.create(type, appKey);
    }


    // -------------------------------------------------------------Private
    private HandlerThread getNaviThread()
    {
        // Started once and reused until clear() quits it; the next caller then starts a new
        // thread.
        if (naviThread == null)
        {
            naviThread = new HandlerThread("NaviThread");
            naviThread.start();
        }
        return naviThread;
    }

    // 获取消息队列工作线程
    private Handler getWorkHandler()
    {
        if (workHandler == null)
        {
            // A handler built here stays bound to the thread that was current then. clear() drops
            // both the handler and the thread together so they are rebuilt as a pair.
            workHandler = new Handler(getNaviThread().getLooper());
        }
        return workHandler;
    }

    // 获取模拟定位的线程
    private MockNavigateHandler getNavHandler()
    {
        if (navHandler == null)
        {
            // The handler holds the manager only through a weak reference, so queued messages do
            // not keep the manager alive.
            navHandler = new MockNavigateHandler(NavigateManagerImpl.this, getNaviThread().getLooper());
        }
        return navHandler;
    }

    // 按楼层对导航段分组
    private HashMap<String, FeatureCollection> buildRoutesByFloor()
    {
        // Built once per route. Each run of consecutive parts on one floor becomes one Feature
        // whose LineString lists the start and end of every part in that run, so joints appear
        // twice. Floors A,A,B,A give floor A features "0" and "1" and floor B feature "0".
        if (routesByFloor.isEmpty())
        {
            List<Coordinate> coords = new ArrayList<>();
            String lastFloor = "";
            Feature feature = null;
            FeatureCollection collection = null;
            // Parts that are null or lack either end node are skipped and do not break a run.
            for (PartInfo part : parts)
            {
                if (part == null)
                {
                    continue;
                }
                NodeInfo start = part.getStartNode();
                NodeInfo end = part.getEndNode();
                if (start == null || end == null)
                {
                    continue;
                }
                String floor = part.getFloorId();
                // On a floor change, the run just finished is closed by giving the last Feature of
                // the previous floor's collection its geometry.
                if (! floor.equals(lastFloor))
                {
                    // 结算并设置每层的LineString
                    FeatureCollection lastCollection = routesByFloor.get(lastFloor);
                    if (lastCollection != null && ! coords.isEmpty())
                    {
                        List<Feature> features = lastCollection.getFeatures();
                        if (features != null && ! features.isEmpty())
                        {
                            Feature lastFeature = features.get(features.size() - 1);
                            if (lastFeature != null)
                            {
                                lastFeature.setGeometry(getGeometryFactory().createLineString(coords.toArray(new Coordinate[coords.size()])));
                            }
                        }
                    }
                    // 获取FeatureCollection 并新建Feature
                    if (! routesByFloor.containsKey(floor) || (collection = routesByFloor.get(floor)) == null)
                    {
                        collection = new FeatureCollection();
                        routesByFloor.put(floor, collection);
                    }
                    feature = new Feature();
                    // The id is the Feature's position in its floor's collection.
                    feature.setId(String.valueOf(collection.getFeatures().size()));
                    collection.addFeature(feature);

                    coords = new ArrayList<>();
                }
                coords.add(new Coordinate(start.getX(), start.getY(), start.getZ()));
                coords.add(new Coordinate(end.getX(), end.getY(), end.getZ()));
                lastFloor = floor;
            }
            // 结算最后一层
            if (feature != null && ! coords.isEmpty())
            {
                feature.setGeometry(getGeometryFactory().createLineString(coords.toArray(new Coordinate[coords.size()])));
            }
        }
        return routesByFloor;
    }

    // 获取GeometryFactory
    private GeometryFactory getGeometryFactory()
    {
        if (geometryFactory == null)
        {
            geometryFactory = new GeometryFactory();
        }
        return geometryFactory;
    }


    // -------------------------------------------------------------Interface
    @Override
    public void addNavigateUpdateListener(OnNavigateUpdateListener listener)
    {
        // Duplicates and nulls are ignored, so each listener is called at most once per event.
        if (listener != null && ! updateListeners.contains(listener))
        {
            updateListeners.add(listener);
        }
    }

    @Override
    public void clear()
    {
        // stop() cancels the mock chain first. The thread is quit only after both handlers have
        // dropped their queued messages.
        stop();
        if (workHandler != null)
        {
            workHandler.removeCallbacksAndMessages(null);
            workHandler = null;
        }
        if (navHandler != null)
        {
            navHandler.removeCallbacksAndMessages(null);
            navHandler = null;
        }
        if (naviThread != null)
        {
            naviThread.quit();
            naviThread = null;
        }
        // New lists, not emptied ones: a position update or mock step running on the NaviThread
        // keeps reading the lists it took.
        parts = new ArrayList<>();
        // The caches are emptied so floor lists and geometry are rebuilt from the next route.
        // partCopies is not touched here; a successful request clears it.
        routesByFloor.clear();
        floorIds.clear();
        mockPoints = new ArrayList<>();
        paused = false;
        navigating = false;
        // mockMode is left false, so a later pause() does not reset the mock handler's count until
        // start() sets the mode again.
        mockMode = false;
    }

    @Override
    public void destroy()
    {
        clear();
        requestListener = null;
        // After destroy(), routeEngine is null, so requestRoute and setNavigateRequestListener do
        // nothing.
        updateListeners.clear();
        geometryFactory = null;
        if (routeEngine != null)
        {
            routeEngine.destroy();
            routeEngine = null;
        }
    }

    @Override
    public List<String> getAllFloorId()
    {
        // Computed once and then returned as the same list. A floor is added each time it differs
        // from the previous non-null part's floor, so floors A,A,B,A give [A,B,A].
        if (floorIds.isEmpty())
        {
            if (parts == null)
            {
                return floorIds;
            }
            String lastFloorId = "";
            for (PartInfo part : parts)
            {
                if (part == null)
                {
                    continue;
                }
                String currentFloorId = part.getFloorId();
                if (! currentFloorId.equals(lastFloorId))
                {
                    floorIds.add(currentFloorId);
                }
                lastFloorId = currentFloorId;
            }
        }
        return floorIds;
    }

    @Override
    public List<PartInfo> getAllPartInfo()
    {
        if (parts == null || parts.size() == 0)
        {
            return Collections.emptyList();
        }
        // Filled once from parts through the PartInfo(part) constructor and then returned as the
        // same list until a new route clears it.
        if (partCopies.size() == 0)
        {
            for (PartInfo part : parts)
            {
                partCopies.add(new PartInfo(part));
            }
        }
        return partCopies;
    }

    @Override
    public FeatureCollection getRouteByFloorId(String floorId)
    {
        // Returns null for a floor the route never touches.
        return buildRoutesByFloor().get(floorId);
    }

    @Override
    public long getTimeDuration()
    {
        // Returns the mock interval, which start() overwrites with its mockTimeDuration argument.
        return mockInterval;
    }

    @Override
    public boolean isNavigating()
    {
        return navigating;
    }

    @Override
    public boolean isPause()
    {
        return paused;
    }

    @Override
    public List<NodeInfo> makeMockPointArray(double delta)
    {
        // Uses the two-argument segmentPath on the current parts. The list returned is separate
        // from the one start() builds for the mock handler.
        return NavigateFactory.segmentPath(delta, parts);
    }

    @Override
    public void pause(boolean auto, long delayMills)
    {
        // The count is reset even when the call returns early below. That stops a count left from
        // an earlier pause from shortening the next one.
        if (mockMode)
        {
            getNavHandler().resetElapsed();
        }
        if (! navigating || paused)
        {
            return;
        }
        paused = true;
        autoResume = auto;
        // Example: pause(true, 5000) lets the timer tick at 1, 2, 3, 4 and 5 s and resume on the
        // fifth tick; pause(true, 1200) is raised to 3000 and resumes on the third tick.
        resumeDelay = delayMills < 3000L ? 3000L : delayMills;
        // The first tick is always queued. With auto false, that tick sees autoResume unset and
        // the chain ends there.
        getNavHandler().sendEmptyMessageDelayed(MockNavigateHandler.ACTION_TIMER, 1000L);
        for (OnNavigateUpdateListener listener : updateListeners)
        {
            listener.onPauseNavi();
        }
    }

    @Override
    public void removeNavigateUpdateListener(OnNavigateUpdateListener listener)
    {
        // removeNavigateUpdateListener ignores null and listeners that were never added.
        if (listener != null && updateListeners.contains(listener))
        {
            updateListeners.remove(listener);
        }
    }

    @Override
    public void requestRoute(double startX, double startY, String startMapId, double endX, double endY, String endMapId)
    {
        if (routeEngine != null)
        {
            routeEngine.navigate(startX, startY, startMapId, endX, endY, endMapId);
        }
    }

    @Override
    public void resume()
    {
        // resume() acts only on a navigation that is both running and paused, so extra calls do
        // nothing.
        if (! navigating || ! paused)
        {
            return;
        }
        paused = false;
        // resume() can be called from the handler's own tick, and resetting the elapsed time stops
        // a later pause from starting with an old count; a tick still queued would start a second
        // chain at the next pause.
        getNavHandler().resetElapsed();
        getNavHandler().removeMessages(MockNavigateHandler.ACTION_TIMER);
        if (mockMode)
        {
            // A mock tick that finds the manager paused does not queue another, so the chain stops
            // during a pause and must be started again here; mockIndex is kept, so points continue
            // where they stopped.
            getNavHandler().sendEmptyMessage(MockNavigateHandler.ACTION_MOCK);
        }
        for (OnNavigateUpdateListener listener : updateListeners)
        {
            listener.onResumeNavi();
        }
    }

    @Override
    public void setMockTimeDuration(long duration)
    {
        mockInterval = duration;
    }

    @Override
    public void setNavigateRequestListener(OnNavigateRequestListener listener)
    {
        requestListener = listener;
        if (routeEngine != null)
        {
            // The callback reads the requestListener field when it fires, so a later call replaces
            // the receiver without rebuilding this object.
            routeEngine.setListener(new RouteOperate.RouteListener()
            {
                @Override
                public void onError(NavigateException e)
                {
                    if (requestListener != null)
                    {
                        requestListener.onRequestFailed(e);
                    }
                }

                @Override
                public void onSuccess(List<PartInfo> route)
                {
                    // clear() runs before the new parts are stored. It stops any navigation and
                    // quits the NaviThread, and the next position update or start() rebuilds them.
                    clear();
                    parts = route;
                    // Emptied so getAllPartInfo() copies the new route rather than returning the
                    // old copies.
                    partCopies.clear();
                    if (requestListener != null)
                    {
                        requestListener.onRequestSucceed();
                    }
                }
            });
        }
    }

    @Override
    public void start(boolean isMockMode, double mockPointDistance, long mockTimeDuration)
    {
        if (parts == null || parts.isEmpty())
        {
            return;
        }
        // Cancels any earlier mock chain and resets flags before the new mode is set.
        stop();
        mockMode = isMockMode;
        if (mockMode)
        {
            mockPoints.clear();
            // mockPoints gets a new list here; the mock handler reads it each tick, so the chain
            // sends points from the new route.
            mockPoints = NavigateFactory.segmentPath(mockPointDistance, parts, true, 1.0);
            mockInterval = mockTimeDuration;
            getNavHandler().resetIndex();
            getNavHandler().resetElapsed();
            // The first point is sent at once; each later one follows after mockInterval.
            getNavHandler().sendEmptyMessage(MockNavigateHandler.ACTION_MOCK);
        }
        // Outside mock mode only the flags change; positions then come in through updatePosition.
        navigating = true;
        paused = false;
    }

    @Override
    public void stop()
    {
        // navHandler is set to null after its queue is cleared, so the next getNavHandler() builds
        // a new handler with index 0 and no queued messages.
        if (navHandler != null)
        {
            navHandler.removeCallbacksAndMessages(null);
            getNavHandler().resetIndex();
            getNavHandler().resetElapsed();
            navHandler = null;
        }
        autoResume = false;
        paused = false;
        navigating = false;
        mockMode = false;
    }

    @Override
    public void updatePosition(final String floorId, final double x, final double y, final double angle)
    {
        getWorkHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                // Takes the current list once, so a new route or clear() during this run does not
                // change the list being read.
                final List<PartInfo> parts = NavigateManagerImpl.this.parts;
                // Updates with no floor, either coordinate exactly zero, or no route are dropped
                // without notifying anyone.
                if (TextUtils.isEmpty(floorId) || x == 0 || y == 0 || parts.isEmpty())
                {
                    return;
                }
                NaviInfo naviInfo = new NaviInfo();
                int adsorbIndex = 0;
                // 当前位置具体信息
                // Any part on the given floor beats this start, so part 0 wins only when none is there.
                double bestDistance = Double.MAX_VALUE;
                // Candidates are compared by absolute angle difference with no wrap-around, so 350
                // and 10 differ by 340.
                double bestAngleDiff = Math.abs(parts.get(adsorbIndex).getAngle() - angle);
                for (PartInfo part : parts)
                {
                    if (part == null || ! floorId.equals(part.getFloorId()))
                    {
                        continue;
                    }
                    double segmentDis = part.calcDistanceFromSegment(x, y);
                    double segmentAngleDiff = Math.abs(part.getAngle() - angle);
                    // A part wins if it is closer, or within 0.01 of the best distance with an
                    // equal or smaller angle difference. With distances 2.0 and 2.005 and angle
                    // differences 30 and 10, the second part wins.
                    if (segmentDis < bestDistance || (Math.abs(segmentDis - bestDistance) <= 0.01 && segmentAngleDiff <= bestAngleDiff))
                    {
                        bestDistance = segmentDis;
                        bestAngleDiff = segmentAngleDiff;
                        // getIndex() is used as a position in parts below, so each part's index
                        // must equal its place in the list.
                        adsorbIndex = part.getIndex();
                    }
                }
                PartInfo adsorbPart = parts.get(adsorbIndex);
                naviInfo.setFloorId(adsorbPart.getFloorId());
                naviInfo.setOriginalX(x);
                naviInfo.setOriginalY(y);
                naviInfo.setDistance(adsorbPart.calcDistanceFromSegment(x, y));
                double[] pointAdsorb = adsorbPart.getAdsorbPoint(x, y);
                naviInfo.setOnLineX(pointAdsorb[0]);
                naviInfo.setOnLineY(pointAdsorb[1]);
                // The remaining length is measured from the snapped point, not the raw position,
                // to the adsorbed part's end node.
                naviInfo.setRemainLength(adsorbPart.getDistanceFromEndNode(pointAdsorb[0], pointAdsorb[1]));
                // The total adds the length of all parts after the adsorbed one (its distance, set
                // when the route is built) to the distance left on it.
                naviInfo.setTotalRemainLength(naviInfo.getRemainLength() + adsorbPart.getDistance());
                naviInfo.setAdsorbPart(adsorbPart);
                naviInfo.setNextAction(adsorbPart.getNextAction());
                StringBuilder naviBoard = new StringBuilder();
                // The remaining length is cut to whole metres by the cast, so 12.8 shows as 12.
                naviBoard.append("直行")
                    .append((int)naviInfo.getRemainLength())
                    .append("米后")
                    .append(adsorbPart.getNextAction().toString());
                naviInfo.setNaviTip(naviBoard.toString());
                // 路网段完整信息
                for (int i = 0; i < parts.size(); i ++)
                {
                    PartInfo part = parts.get(i);
                    if (part == null)
                    {
                        continue;
                    }
                    // Parts before the adsorbed one add their start nodes as passed, and parts
                    // after it add their end nodes as unpassed. With four parts and adsorb index
                    // 1, passed is s0,s1 and unpassed is e1,e2,e3.
                    if (i < adsorbIndex)
                    {
                        naviInfo.addPassedNode(part.getStartNode());
                    }
                    else if (i > adsorbIndex)
                    {
                        naviInfo.addUnPassedNode(part.getEndNode());
                    }
                    else
                    {
                        naviInfo.addPassedNode(part.getStartNode());
                        naviInfo.addUnPassedNode(part.getEndNode());
                    }
                }

                // 返回主线程
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        for (OnNavigateUpdateListener updateListener : updateListeners)
                        {
                            updateListener.onNavigateUpdate(naviInfo);
                        }
                    }
                });
            }
        });
    }


    // -------------------------------------------------------------Inner Class
    private static class MockNavigateHandler extends Handler
    {

        // -------------------------------------------------------------Field
        public static final int ACTION_MOCK = 0;
        /**
         * The timer ticks every 1000 ms while paused; pauseElapsed counts those ticks in
         * milliseconds.
         */
        public static final int ACTION_TIMER = 1;


        // -------------------------------------------------------------Field

        private int mockIndex = 0;
        private long pauseElapsed = 0L;
        private WeakReference<NavigateManagerImpl> ownerRef = null;


        // -------------------------------------------------------------Constructor
        private MockNavigateHandler(NavigateManagerImpl owner, Looper looper)
        {
            super(looper);
            ownerRef = new WeakReference<>(owner);
        }


        // -------------------------------------------------------------Interface
        void resetIndex()
        {
            mockIndex = 0;
        }

        void resetElapsed()
        {
            pauseElapsed = 0L;
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (ownerRef == null)
            {
                return;
            }
            // If the manager has been garbage collected, queued messages are ignored.
            NavigateManagerImpl owner = ownerRef.get();
            if (owner == null)
            {
                return;
            }

            switch (msg.what)
            {
                case ACTION_MOCK:
                {
                    List<NodeInfo> mockPoints = owner.mockPoints;
                    // When paused or past the last point, nothing is sent and no next tick is
                    // queued, which ends the chain.
                    if (! owner.paused && mockIndex < mockPoints.size())
                    {
                        NodeInfo point = mockPoints.get(mockIndex);
                        if (point != null)
                        {
                            for (OnNavigateUpdateListener listener : owner.updateListeners)
                            {
                                listener.onMockPosition(point);
                            }
                        }
                        // The index moves past null points as well, so a null point takes up one
                        // interval without a callback.
                        mockIndex ++;
                        sendEmptyMessageDelayed(MockNavigateHandler.ACTION_MOCK, owner.mockInterval);
                    }
                    break;
                }
                case ACTION_TIMER:
                {
                    // A tick during a pause without auto-resume, or one arriving after a manual
                    // resume, ends the timer chain here.
                    if (owner.paused && owner.autoResume)
                    {
                        pauseElapsed += 1000L;
                        if (pauseElapsed >= owner.resumeDelay)
                        {
                            // resume() resets pauseElapsed and removes pending timer ticks, so
                            // this chain ends and the mock chain restarts.
                            owner.resume();
                        }
                        else
                        {
                            sendEmptyMessageDelayed(ACTION_TIMER, 1000L);
                        }
                    }
                    break;
                }
            }
        }
    }
}
