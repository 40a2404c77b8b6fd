/*
 * Null-tolerant equality: two nulls are equal, exactly one null is unequal, and otherwise
 * left.equals(right) decides.
 */
package com.midaza.gl.util;

@SuppressWarnings("unused")
public final class ObjectUtils {
    public static boolean equal(Object left, Object right){
        if(left == null  && right == null){
            return true;
        }

        if(null == left || null== right){
            return false;
        }

        return left.equals(right);
    }
}
