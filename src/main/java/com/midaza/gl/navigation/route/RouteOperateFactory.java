/*
 * Chooses the route provider: Local builds LocalRouteOperate, and every other type builds the
 * online HTTP provider; a null type fails in the switch with a NullPointerException.
 */
package com.midaza.gl.navigation.route;

import com.midaza.gl.navigation.INavigateManager;

public class RouteOperateFactory {

    public static RouteOperate create(INavigateManager.Type type, String appKey) {
        RouteOperate operate;
        switch (type) {
            case Local:
                operate = new LocalRouteOperate(appKey);
                break;
            default:
                operate = new OnLineRouteOperate(appKey);
                break;
        }

        return operate;
    }

}
