package com.midaza.gl.navigation;

import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.navigation.entity.NodeInfo;
import com.midaza.gl.navigation.entity.PartInfo;
import com.midaza.gl.navigation.listener.OnNavigateRequestListener;
import com.midaza.gl.navigation.listener.OnNavigateUpdateListener;

import java.util.List;

public interface INavigateManager {

    /**
     * Chooses which kind of manager NavigateFactory builds.
     */
    public enum Type {
        OnLine,
        Local
    }

    /**
     * 构造路径
     *
     * @param startX     起点X坐标
     * @param startY     起点Y坐标
     * @param startMapId 起点所在地图
     * @param endX       终点X坐标
     * @param endY       终点Y坐标
     * @param endMapId   终点所在地图
     */
    public void requestRoute(double startX, double startY, String startMapId, double endX, double endY, String endMapId);

    /**
     * 开始导航
     */
    void start(boolean isMockMode, double mockPointDistance, long mockTimeDuration);

    /**
     * 停止导航
     */
    void stop();

    /**
     * 暂停导航
     */
    void pause(boolean auto, long delayMills);

    /**
     * 继续导航
     */
    void resume();

    boolean isNavigating();

    boolean isPause();

    void setMockTimeDuration(long timeDuration);

    long getTimeDuration();

    /**
     * Builds simulated positions along the route, spaced by the given distance.
     */
    List<NodeInfo> makeMockPointArray(double delta);

    /**
     * 清除所有路由数据
     */
    public void clear();

    /**
     * 更新当前位置信息
     */
    public void updatePosition(String mapId, double x, double y, double angle);

    /**
     * 获取所有路线段信息
     */
    public List<PartInfo> getAllPartInfo();

    /**
     * 获取路线经过的所有楼层id
     */
    public List<String> getAllFloorId();

    /**
     * 获取按floor id分层的路线段
     *
     * @param floor_id floor id
     */
    public FeatureCollection getRouteByFloorId(String floor_id);

    /**
     * Several update listeners can be registered, but there is only one request listener.
     */
    public void addNavigateUpdateListener(OnNavigateUpdateListener listener);

    public void removeNavigateUpdateListener(OnNavigateUpdateListener listener);

    void setNavigateRequestListener(OnNavigateRequestListener navigateRequestListener);

    public void destroy();
}
