/*
 * Checked exception for triangulation failures, so callers must catch or declare it; each
 * constructor passes its arguments straight to the matching Exception constructor.
 */
package com.midaza.gl.exception;

/**
 * 三角剖分异常
 */
public class TriangulationException extends Exception {

    public TriangulationException() {
    }

    public TriangulationException(String message) {
        super(message);
    }

    public TriangulationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Lets the thrower turn off suppressed exceptions and stack-trace capture.
     */
    public TriangulationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public TriangulationException(Throwable cause) {
        super(cause);
    }
}
