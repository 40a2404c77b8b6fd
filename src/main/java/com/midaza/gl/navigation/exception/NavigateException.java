/*
 * Carries a navigation error code as a runtime exception and looks up a fixed English message for
 * the code. The static block fills the code-to-message table before any instance can be created.
 * The message is kept in its own field and is not passed to RuntimeException, so callers read it
 * through getMsg and getCode.
 */
package com.midaza.gl.navigation.exception;

import android.support.annotation.IntDef;
import android.util.SparseArray;

/**
 * 当导航出现异常（如 起始位置id无效，未获取到下一个跳转楼层，服务器数据错误等）可以对应的状态码会在此异常里抛出
 */
public class NavigateException extends RuntimeException {

    public static final int                             UNKNOWN_ERROR     = 0;
    public static final int                             FROM_FLOOR_ERROR  = 1;
    public static final int                             TO_FLOOR_ERROR    = 2;
    public static final int                             INTERNET_ERROR    = 3;
    public static final int                             SERVER_ERROR      = 4;
    public static final int                             NO_ROUTE_ERROR    = 5;
    public static final int                             ANALYTIC_ROUTE_ERROR    = 6;
    public static final int                             ROUTE_ERROR    = 7;

    private final int                                   code;

    private final String                                message;

    private static final SparseArray<String> messages         = new SparseArray<>();

    public NavigateException(@Code int code) {
        this.code = code;
        // SparseArray.get returns null for a code that is not in the table, so getMsg is null for
        // such codes.
        this.message = messages.get(code);
    }

    /**
     * 获取此次的错误信息状态码
     * @return 状态码
     */
    public int getCode() {
        return code;
    }

    /**
     * 获取本次错误信息内容
     */
    public String getMsg() {
        return message;
    }

    @Override
    public String toString() {
        return "NavigateException{" +
                "Code=" + code +
                ", Msg=" + message +
                '}';
    }

    static {
        // Each public code constant has one entry here; a new code needs an entry here and one in
        // @IntDef.
        messages.put(UNKNOWN_ERROR, "unknown error");
        messages.put(FROM_FLOOR_ERROR, "from floor id is invalid");
        messages.put(TO_FLOOR_ERROR, "to floor id is invalid");
        messages.put(SERVER_ERROR, "server error");
        messages.put(INTERNET_ERROR, "internet error");
        messages.put(NO_ROUTE_ERROR, "not found target route");
        messages.put(ANALYTIC_ROUTE_ERROR, "analytic route data failed");
        messages.put(ROUTE_ERROR, "route error");
    }

    /**
     * Lint uses this to limit constructor arguments to the listed constants; the compiler itself
     * does not enforce it.
     */
    @IntDef({UNKNOWN_ERROR, FROM_FLOOR_ERROR, TO_FLOOR_ERROR, SERVER_ERROR, INTERNET_ERROR, NO_ROUTE_ERROR, ANALYTIC_ROUTE_ERROR, ROUTE_ERROR})
    private @interface Code {
    }
}
