/*
 * Creates navigation managers and resamples a route, given as a list of straight parts, into
 * points spaced a fixed distance apart along each part. Parts are walked in order; axis-aligned
 * parts step along one coordinate, others step along their stored angle, and each part closes with
 * its own end node.
 */
package com.midaza.gl.navigation;

import com.midaza.gl.navigation.entity.NodeInfo;
import com.midaza.gl.navigation.entity.PartInfo;

import java.util.ArrayList;
import java.util.List;

public class NavigateFactory {
    /**
     * Planar distance in x and y only; z and floor are ignored.
     */
    private static double distance(NodeInfo nodeInfo, NodeInfo p) {
        return Math.sqrt(((p.getX() - nodeInfo.getX()) * (p.getX() - nodeInfo.getX()))
                + ((p.getY() - nodeInfo.getY()) * (p.getY() - nodeInfo.getY())));
    }

    static List<NodeInfo> segmentPath(double unit, List<PartInfo> partInfoList) {
        return segmentPath(unit, partInfoList, false, 0);
    }

    // Splits each route part into points spaced by unit; the last part may use unitLast instead.
    static List<NodeInfo> segmentPath(double unit, List<PartInfo> partInfoList,
                                      boolean isSegmentLastLine, double unitLast) {
        // Non-positive spacings fall back to 1 so the step count below stays finite.
        if (unit <= 0) {
            unit = 1;
        }
        if (isSegmentLastLine && unitLast <= 0) {
            unitLast = 1;
        }
        List<NodeInfo> nodeInfos = new ArrayList<>();
        // Seeded empty so the first part normally emits its start; later parts add their start
        // only on a floor change, otherwise the previous part's end node precedes them.
        String lastFloorId = "";
        for (int i = 0; i < partInfoList.size(); i++) {
            PartInfo lInfo = partInfoList.get(i);
            if (lInfo == null || lInfo.getStartNode() == null || lInfo.getEndNode() == null) {
                continue;
            }
            double distance = unit;
            if (isSegmentLastLine && i == partInfoList.size() - 1) {
                distance = unitLast;
            }
            // Rounded up so a partial last step still reaches the end, e.g. length 10 with spacing
            // 3 gives 4; a zero length gives 0 and only the end node.
            int count = (int) Math.ceil(lInfo.getLength() / distance);
            if (!lInfo.getFloorId().equals(lastFloorId)) {
                nodeInfos.add(lInfo.getStartNode());
            }
            if (count == 0) {
                nodeInfos.add(lInfo.getEndNode());
                lastFloorId = lInfo.getFloorId();
                continue;
            }
            if (lInfo.getStartNode().getX() == lInfo.getEndNode().getX()) {
                // Stepping toward smaller y negates the spacing; the end test below compares
                // against its absolute value.
                if ((lInfo.getEndNode().getY() - lInfo.getStartNode().getY()) < 0) {
                    distance = -distance;
                }
                for (int j = 0; j < count; j++) {
                    double y = (j + 1) * distance + lInfo.getStartNode().getY();
                    // Once a step lands within one spacing of the end, the end node replaces it:
                    // for a part from y 0 to 10 with spacing 3 the points are 3, 6 and then the
                    // end at 10 instead of 9.
                    if (Math.abs(lInfo.getEndNode().getY() - y) < Math.abs(distance)) {
                        nodeInfos.add(lInfo.getEndNode());
                        break;
                    }
                    // New points take floor and z from the start node.
                    nodeInfos.add(new NodeInfo(lInfo.getStartNode().getFloorId(), lInfo.getStartNode().getX(), y,
                            lInfo.getStartNode().getZ()));
                }
            } else if (lInfo.getStartNode().getY() == lInfo.getEndNode().getY()) {
                if ((lInfo.getEndNode().getX() - lInfo.getStartNode().getX()) < 0) {
                    distance = -distance;
                }
                for (int j = 0; j < count; j++) {
                    double x = (j + 1) * distance + lInfo.getStartNode().getX();
                    if (Math.abs(lInfo.getEndNode().getX() - x) < Math.abs(distance)) {
                        nodeInfos.add(lInfo.getEndNode());
                        break;
                    }
                    nodeInfos.add(new NodeInfo(lInfo.getStartNode().getFloorId(), x, lInfo.getStartNode().getY(),
                            lInfo.getStartNode().getZ()));
                }
            } else {
                for (int j = 0; j < count; j++) {
                    // The angle is in degrees with sine on x and cosine on y, so 0 steps along +y
                    // and 90 along +x.
                    double x = (j + 1) * distance * Math.sin(Math.toRadians(lInfo.getAngle()))
                            + lInfo.getStartNode().getX();
                    double y = (j + 1) * distance * Math.cos(Math.toRadians(lInfo.getAngle()))
                            + lInfo.getStartNode().getY();
                    NodeInfo nodeInfo = new NodeInfo(lInfo.getStartNode().getFloorId(), x, y,
                            lInfo.getStartNode().getZ());
                    // Same rule as the axis cases: a point closer than one spacing to the end is
                    // replaced by the end node.
                    if (distance(lInfo.getEndNode(), nodeInfo) < distance) {
                        nodeInfos.add(lInfo.getEndNode());
                        break;
                    }
                    nodeInfos.add(nodeInfo);
                }
            }
            lastFloorId = lInfo.getFloorId();
        }

        return nodeInfos;
    }

    public static INavigateManager createNavigateManager(String appKey) {
        // Defaults to the OnLine type.
        return createNavigateManager(appKey, INavigateManager.Type.OnLine);
    }

    public static INavigateManager createNavigateManager(String appKey,
                                                         INavigateManager.Type type) {
        return new NavigateManagerImpl(appKey, type);
    }
}
