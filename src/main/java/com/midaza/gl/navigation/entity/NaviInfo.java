/*
 * Holds the mutable result of matching one position update to a route. It keeps the raw and
 * snapped coordinates and the distance between them, the matched segment and its floor, and the
 * remaining distances to the segment end and to the route end. It also keeps the next action with
 * its tip and the route nodes split into passed and unpassed. Each scalar field has a plain getter
 * and setter, while the node lists start empty and grow only through the add methods.
 */
package com.midaza.gl.navigation.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 导航指引信息：一次位置更新时，位置吸附到路线上的结果
 */
public class NaviInfo {

    /**
     * 吸附路线分段所在楼层id
     */
    private String mFloorId;
    /**
     * 原始位置
     */
    private double mOriginalX;
    private double mOriginalY;
    /**
     * 原始位置到吸附路线分段的距离
     */
    private double mDistance;
    /**
     * 吸附到路线上的位置
     */
    private double mOnLineX;
    private double mOnLineY;
    /**
     * 到当前分段终点的剩余距离
     */
    private double mRemainLength;
    /**
     * 到路线终点的剩余距离
     */
    private double mTotalRemainLength;
    /**
     * 吸附的路线分段
     */
    private PartInfo mAdsorbPart;
    /**
     * 下一个动作
     */
    private ActionState mNextAction;
    /**
     * 导航提示
     */
    private String mNaviTip;
    /**
     * 已经过的节点和未经过的节点
     */
    private List<NodeInfo> mPassedNodes = new ArrayList<>();
    /**
     * The getters return these live lists, so callers' changes show here, and no method clears
     * them, so reusing one instance keeps earlier nodes.
     */
    private List<NodeInfo> mUnPassedNodes = new ArrayList<>();

    public String getFloorId() {
        return mFloorId;
    }

    public void setFloorId(String floorId) {
        mFloorId = floorId;
    }

    public double getOriginalX() {
        return mOriginalX;
    }

    public void setOriginalX(double x) {
        mOriginalX = x;
    }

    public double getOriginalY() {
        return mOriginalY;
    }

    public void setOriginalY(double y) {
        mOriginalY = y;
    }

    public double getDistance() {
        return mDistance;
    }

    public void setDistance(double distance) {
        mDistance = distance;
    }

    public double getOnLineX() {
        return mOnLineX;
    }

    public void setOnLineX(double x) {
        mOnLineX = x;
    }

    public double getOnLineY() {
        return mOnLineY;
    }

    public void setOnLineY(double y) {
        mOnLineY = y;
    }

    public double getRemainLength() {
        return mRemainLength;
    }

    public void setRemainLength(double remainLength) {
        mRemainLength = remainLength;
    }

    public double getTotalRemainLength() {
        return mTotalRemainLength;
    }

    public void setTotalRemainLength(double totalRemainLength) {
        mTotalRemainLength = totalRemainLength;
    }

    /**
     * This is null until set, and the floor id is set separately rather than read from it.
     */
    public PartInfo getAdsorbPart() {
        return mAdsorbPart;
    }

    public void setAdsorbPart(PartInfo part) {
        mAdsorbPart = part;
    }

    /**
     * This is null until set, since no default action is assigned.
     */
    public ActionState getNextAction() {
        return mNextAction;
    }

    public void setNextAction(ActionState nextAction) {
        mNextAction = nextAction;
    }

    public String getNaviTip() {
        return mNaviTip;
    }

    public void setNaviTip(String naviTip) {
        mNaviTip = naviTip;
    }

    public List<NodeInfo> getPassedNodes() {
        return mPassedNodes;
    }

    public void addPassedNode(NodeInfo node) {
        mPassedNodes.add(node);
    }

    public List<NodeInfo> getUnPassedNodes() {
        return mUnPassedNodes;
    }

    public void addUnPassedNode(NodeInfo node) {
        mUnPassedNodes.add(node);
    }
}
