/*
 * Static guard helpers that throw NullPointerException for a null reference, or
 * IllegalArgumentException carrying String.valueOf of the message for a false condition.
 */
package com.midaza.positionsdk.positioning.scan.beacon;

/**
 * 运行前提条件
 */
public class Preconditions {

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }

        return reference;
    }

    public static void checkArgument(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }


}
