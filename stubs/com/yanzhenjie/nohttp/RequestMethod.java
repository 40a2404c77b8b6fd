/*
 * Stand-in for NoHttp's RequestMethod: the one method the position client uses.
 */
package com.yanzhenjie.nohttp;

public enum RequestMethod {
    POST
}
