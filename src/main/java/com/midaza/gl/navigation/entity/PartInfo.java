/*
 * Holds one segment of an indoor navigation route, from a start node to an end node on one floor,
 * together with route metadata set by callers and geometry derived from the two nodes. The angle,
 * the length and the line coefficients are computed on first read and cached. setStartNode and
 * setEndNode reset only the cached line coefficients. The geometry methods measure a point's
 * distance to the segment or to its infinite line, and snap a point onto the route. Most of them
 * dereference both nodes, so the nodes must be set before they are called.
 */
package com.midaza.gl.navigation.entity;

import static java.lang.Math.abs;
import static java.lang.Math.atan2;
import static java.lang.Math.sqrt;

/**
 * 导航线路分段信息
 */
public class PartInfo {
    /**
     * Coefficients of the segment's line; when A and B are both 0 there is no line, either because
     * a node is missing or because the start and end coincide.
     */
    class EquationParam { // 平面直线表达式 Ax+By+C=0 (A , B 不同时为0)
        double A;
        double B;
        double C;
    }
    /**
     * 当前导航线路分段在所有线路分段中的位置
     */
    private int                 mIndex;
    /**
     * 当前导航线路分段所在楼层id
     */
    private String              mFloorId;
    /**
     * 当前导航线路分段的角度
     */
    private float               mAngle;
    /**
     * 当前导航线路分段的距离长度
     */
    private double              mLength;
    /**
     * 当前导航线路用户位置到分段终止节点的距离
     */
    private double              mDistance;
    /**
     * 当前导航线路楼层高度
     */
    private int                 mFloorHeight;
    /**
     * 当前导航路线节开始点
     */
    private NodeInfo            mStartNode;
    /**
     * 当前导航路线节结束点
     */
    private NodeInfo            mEndNode;
    /**
     * 当前导航线路分段起始位置对应的poi（如果有）分类id
     */
    private long                mStartCategoryId;
    /**
     * 当前导航线路分段终点位置对应的poi（如果有）分类id
     */
    private long                mEndCategoryId;
    /**
     * 当前导航线路分段下一个分段的导航状态
     */
    private ActionState         mNextAction;
    /**
     * 直线方程参数
     */
    private EquationParam       mEquationParam;

    public PartInfo() {
        init();
    }

    /**
     * A null argument returns before any assignment, so fields keep Java defaults (null floor id
     * and action, zero angle and length) rather than the values set by init. Nodes are copied
     * through NodeInfo's copy constructor, but the cached coefficients object is shared with the
     * source. Setting a node on either object only nulls that object's own reference.
     */
    public PartInfo(PartInfo partInfo) {
        if (partInfo == null) {
            return;
        }

        mIndex = partInfo.mIndex;
        mFloorId = partInfo.mFloorId;
        mAngle = partInfo.mAngle;
        mLength = partInfo.mLength;
        mDistance = partInfo.mDistance;
        mFloorHeight = partInfo.mFloorHeight;
        mStartNode = partInfo.mStartNode == null ? null : new NodeInfo(partInfo.mStartNode);
        mEndNode = partInfo.mEndNode == null ? null : new NodeInfo(partInfo.mEndNode);
        mStartCategoryId = partInfo.mStartCategoryId;
        mEndCategoryId = partInfo.mEndCategoryId;
        mNextAction = partInfo.mNextAction;
        mEquationParam = partInfo.mEquationParam;
    }

    /**
     * Plain Euclidean distance; for example, (0,0) to (3,4) gives 5.
     */
    private double calculateLength(double x1, double y1, double x2, double y2) {
        double x = x2 - x1;
        double y = y2 - y1;
        return Math.sqrt(x * x + y * y);
    }

    /**
     * 获取直线方程参数 Ax+By+C=0
     * @return 直线方程参数
     */
    private EquationParam getEquationParam() {
        // Built once and cached until the start or end node is set again. If either node is null
        // the coefficients stay 0 and callers read that as no line.
        if (mEquationParam == null) {
            // 初始化参数
            mEquationParam = new EquationParam();
            // With start (0,0) and end (2,2) this yields A=2, B=-2, C=0, that is 2x-2y=0, the line
            // y=x.
            if (mStartNode != null && mEndNode != null) {
                mEquationParam.A = mEndNode.getY() - mStartNode.getY();
                mEquationParam.B = mStartNode.getX() - mEndNode.getX();
                mEquationParam.C = mEndNode.getX() * mStartNode.getY() - mStartNode.getX() * mEndNode.getY();
            }
        }

        return mEquationParam;
    }

    private void init() {
        mIndex = 0;
        mStartNode = null;
        mEndNode = null;
        mStartCategoryId = -1;
        mEndCategoryId = -1;
        mFloorId = "";
        mAngle = -1;
        mLength = -1;
        mDistance = 0;
        mFloorHeight = 0;
        mNextAction = ActionState.UNDEFINED;
    }

    /**
     * 计算点到路线段的距离
     * @param x 待计算點x坐标
     * @param y 待计算點y坐标
     * @return 距离
     */
    public double calcDistanceFromSegment(double x, double y) {
        double p1X = mStartNode.getX();
        double p1Y = mStartNode.getY();

        double p2X = mEndNode.getX();
        double p2Y = mEndNode.getY();

        double retDistance = 0.0d;

        // m is the dot product of (point - start) with (end - start); m <= 0 means the
        // perpendicular foot falls at or before the start node, so the distance to the start is
        // used.
        double m = (p2X - p1X) * (x - p1X) + (p2Y - p1Y) * (y - p1Y);
        if (m <= 0.0) {
            retDistance = sqrt((x - p1X) * (x - p1X) + (y - p1Y) * (y - p1Y));
        } else {
            double n = (p2X - p1X) * (p2X - p1X) + (p2Y - p1Y) * (p2Y - p1Y);
            // n is the squared segment length, and m >= n means the foot lies at or beyond the end
            // node. A zero-length segment gives m = 0 and takes the first branch, so m / n never
            // divides by zero.
            if (m >= n) {
                retDistance = sqrt((x - p2X) * (x - p2X) + (y - p2Y) * (y - p2Y));
            } else {
                // Example: segment (0,0)-(4,0) and point (2,3) give m=8, n=16 and fraction 0.5, so
                // the foot is (2,0) and the distance is 3.
                double fraction = m / n;
                retDistance = sqrt((x - (p1X + fraction * (p2X - p1X))) * (x - (p1X + fraction * (p2X - p1X)))
                    + (y - (p1Y + fraction * (p2Y - p1Y))) * (y - (p1Y + fraction * (p2Y - p1Y))));
            }
        }

        return retDistance;
    }

    /**
     * 计算点到路线直线的距离
     * @param x 待计算點x坐标
     * @param y 待计算點y坐标
     * @return 距离
     */
    public double calcDistanceFromStraightLine(double x, double y) {
        // -1 signals that no line exists, because A and B are both zero.
        double retDistance = -1.0d;
        EquationParam equationParam = getEquationParam();
        if (equationParam.A != 0 || equationParam.B != 0) {
            // Example: for the line y=x (A=2, B=-2, C=0) and the point (0,2), |0-4+0|/sqrt(8)
            // gives about 1.414.
            retDistance = abs(equationParam.A * x + equationParam.B * y + equationParam.C)
                / sqrt(equationParam.A * equationParam.A + equationParam.B * equationParam.B);
        }

        return retDistance;
    }

    /**
     * 计算点(x1,y1), (x2,y2)之间的夹角, 角度参考以正北方面为基准
     */
    protected float calculateAngle(double x1, double y1, double x2, double y2) {
        double dy = y2 - y1;
        double dx = x2 - x1;
        // atan2 measures counter-clockwise from +x; after it is wrapped into [0,360), 90 - ret
        // turns it into a clockwise bearing from +y, which the doc comment calls north.
        float ret = (float) Math.toDegrees(atan2(dy, dx));

        if (ret < 0) {
            ret += 360;
        }

        ret = 90 - ret;

        // Wraps the result back into [0,360). Examples: dx=0,dy=1 gives 0; dx=1,dy=0 gives 90;
        // dx=-1,dy=0 gives 180, then -90, then 270.
        if (ret < 0) {
            ret += 360;
        }

        return ret;
    }

    /**
     * 获取点在路线直线的吸附点
     * @param x 未吸附时的点x坐标
     * @param y 未吸附时的点y坐标
     * @return 吸附点
     */
    public double[] getAdsorbPoint(double x, double y) {
        double[] ret = {0, 0};
        // A segment distance that differs from the line distance means the perpendicular foot is
        // outside the segment, so the point snaps to the nearer endpoint. A degenerate line gives
        // -1, which makes the gap at least 1 and so always takes this branch. The negated <= also
        // sends a NaN gap here.
        if (!(abs(calcDistanceFromSegment(x, y) - calcDistanceFromStraightLine(x, y)) <= 0.01)) {
            // A strict < sends a tie to the end node.
            if (calculateLength(x, y, mStartNode.getX(), mStartNode.getY()) < calculateLength(x, y, mEndNode.getX(),
                mEndNode.getY())) {
                ret[0] = mStartNode.getX();
                ret[1] = mStartNode.getY();
            } else {
                ret[0] = mEndNode.getX();
                ret[1] = mEndNode.getY();
            }
        } else {
            EquationParam equationParam = getEquationParam();

            if (equationParam.A != 0 || equationParam.B != 0) {
                // Foot of the perpendicular on Ax+By+C=0. With A=2, B=-2, C=0 and the point (0,2),
                // x' = (0+8-0)/8 = 1 and y' = (8-0-0)/8 = 1, giving (1,1).
                ret[0] = (equationParam.B * equationParam.B * x - equationParam.A * equationParam.B * y
                    - equationParam.A * equationParam.C) / (equationParam.A * equationParam.A
                        + equationParam.B * equationParam.B);

                ret[1] = (equationParam.A * equationParam.A * y - equationParam.A * equationParam.B * x
                    - equationParam.B * equationParam.C)
                    / (equationParam.A * equationParam.A + equationParam.B * equationParam.B);
            }
        }

        return ret;
    }

    /**
     * 获取当前引导分段所指向的方向角度
     */
    public float getAngle() {
        // 如果角度未赋值
        if (mAngle < 0 && mStartNode != null && mEndNode != null) {
            // init sets -1 as the unset marker; calculateAngle returns values in [0,360), so a
            // computed angle is kept. Without both nodes the method keeps returning -1.
            mAngle = calculateAngle(mStartNode.getX(), mStartNode.getY(), mEndNode.getX(),
                mEndNode.getY());
        }
        return mAngle;
    }

    public double getDistance() {
        // Value stored by setDistance; nothing here derives it from the nodes.
        return mDistance;
    }

    /**
     * 获取用户当前位置到当前引导分段的终点距离
     */
    public double getDistanceFromEndNode(double pointX, double pointY) {
        // -1 when there is no end node; otherwise it is the straight-line distance from the given
        // point to the end node.
        double ret = -1;
        if (mEndNode != null) {
            double x = mEndNode.getX() - pointX;
            double y = mEndNode.getY() - pointY;
            ret = sqrt(x * x + y * y);
        }
        return ret;
    }

    /**
     * 获取当前引导分段结束位置所在poi的分类id
     */
    public long getEndCategoryId() {
        return mEndCategoryId;
    }

    public NodeInfo getEndNode() {
        return mEndNode;
    }

    public int getFloorHeight() {
        return mFloorHeight;
    }

    public String getFloorId() {
        return mFloorId;
    }

    public int getIndex() {
        return mIndex;
    }

    /**
     * 返回当前引导分段长度
     */
    public double getLength() {
        // 如果分段长度未赋值
        if (mLength < 0 && mStartNode != null && mEndNode != null) {
            // A zero-length segment stores 0, which is not negative, so it is not computed again.
            // Without both nodes the method returns -1.
            mLength = calculateLength(mStartNode.getX(), mStartNode.getY(), mEndNode.getX(), mEndNode.getY());
        }
        return mLength;
    }

    /**
     * 获取下一个引导分段的行为
     */
    public ActionState getNextAction() {
        return mNextAction;
    }

    /**
     * 获取当前引导分段起始位置所在poi的分类id
     */
    public long getStartCategoryId() {
        return mStartCategoryId;
    }

    /**
     * 获取当前引导分段开始点
     */
    public NodeInfo getStartNode() {
        return mStartNode;
    }

    /**
     * 设置用户当前位置到当前引导分段的终点距离
     */
    public void setDistance(double mDistance) {
        this.mDistance = mDistance;
    }

    /**
     * 设置当前引导分段结束位置所在poi的分类id
     */
    public void setEndCategoryId(long categoryId) {
        mEndCategoryId = categoryId;
    }

    /**
     * 设置当前引导分段结束点
     */
    public void setEndNode(NodeInfo node) {
        mEndNode = node;
        // Clears the cached coefficients so that the next getEquationParam rebuilds them from the
        // new node.
        mEquationParam = null;
    }

    public void setFloorHeight(int mFloorHeight) {
        this.mFloorHeight = mFloorHeight;
    }

    public void setFloorId(String floorId) {
        // Null is stored as "" so that getFloorId does not return null after this setter has run.
        if (floorId == null) {
            mFloorId = "";
        } else {
            mFloorId = floorId;
        }
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    /**
     * 设置下一个引导分段的行为
     */
    public void setNextAction(ActionState nextAction) {
        mNextAction = nextAction;
    }

    /**
     * 设置当前引导分段起始位置所在poi的分类id
     */
    public void setStartCategoryId(long categoryId) {
        mStartCategoryId = categoryId;
    }

    /**
     * 设置当前引导分段开始点
     */
    public void setStartNode(NodeInfo node) {
        mStartNode = node;
        // Same cache reset as in setEndNode.
        mEquationParam = null;
    }

    @Override
    public String toString() {
        return "PartInfo{" +
                "mIndex=" + mIndex +
                ", mFloorId='" + mFloorId + '\'' +
                ", mAngle=" + mAngle +
                ", mLength=" + mLength +
                ", mDistance=" + mDistance +
                ", mFloorHeight=" + mFloorHeight +
                ", mStartNode=" + mStartNode +
                ", mEndNode=" + mEndNode +
                ", mStartCategoryId=" + mStartCategoryId +
                ", mEndCategoryId=" + mEndCategoryId +
                ", mNextAction=" + mNextAction +
                ", mEquationParam=" + mEquationParam +
                '}';
    }
}
