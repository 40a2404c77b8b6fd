/*
 * Linearly interpolates the x and y of a Coordinate for an animator; fraction 0.5 between x=10 and
 * x=20 gives 15.
 */
package com.midaza.gl.animation;

import android.animation.TypeEvaluator;

import com.midaza.gl.geometry.Coordinate;

/**
 * Description:
 * 坐标线性插值
 */
public class WGS84Evaluator implements TypeEvaluator<Coordinate> {

    private static final String TAG = "WGS84Evaluator";

    /**
     * Reused result object that every evaluate call overwrites and returns.
     */
    private Coordinate coordinate = new Coordinate();

    public WGS84Evaluator() {
    }

    @Override
    public Coordinate evaluate(float fraction, Coordinate startValue, Coordinate endValue) {
        coordinate.x = startValue.x + (endValue.x - startValue.x) * fraction;
        coordinate.y = startValue.y + (endValue.y - startValue.y) * fraction;
        return coordinate;
    }
}
