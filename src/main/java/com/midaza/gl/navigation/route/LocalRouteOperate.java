/*
 * In local route mode, navigate only runs the base-class floor-id check, which reports a missing
 * floor to the listener; this class requests or computes no route itself.
 */
package com.midaza.gl.navigation.route;

class LocalRouteOperate extends RouteOperate {

    public LocalRouteOperate(String appKey) {
        super(appKey);
        tag = "LocalRouteOperate";
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public void navigate(double fromX, double fromY, String fromFloorId,
                         double toX, double toY, String toFloorId) {

        super.navigate(fromX, fromY, fromFloorId, toX, toY, toFloorId);
    }
}
