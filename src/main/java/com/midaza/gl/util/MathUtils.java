package com.midaza.gl.util;

@SuppressWarnings("unused")
public class MathUtils {

    /**
     * Clamps a double to lie within a min and max value.
     *
     * @param x The value to be clamped.
     * @param min The minimum value.
     * @param max The maximum value.
     * @return the clamped value
     */
    public static double clamp(double x, double min, double max) {
        // If min > max, the result is always max.
        return Math.min(Math.max(min, x), max);
    }

    /**
     * Returns the double value which is in the range if in the range and fallback otherwise.
     *
     * @param value The number to consider.
     * @param fallback The value to fall back to if number is not in the range
     * @param min The minimum value of the range.
     * @param max The maximum value of the range.
     * @return the value or fallback.
     */
    public static double valueInRangeOr(double value, double fallback, double min, double max) {
        // Both bounds are inclusive. NaN fails both comparisons and yields the fallback.
        return value >= min && value <= max ? value : fallback;
    }

    /**
     * Clamps a float to lie within a min and max value.
     *
     * @param value The value to be clamped.
     * @param min The minimum value.
     * @param max The maximum value.
     * @return the clamped value
     */
    public static float clamp(float value, float min, float max) {
        return Math.min(Math.max(min, value), max);
    }
}
