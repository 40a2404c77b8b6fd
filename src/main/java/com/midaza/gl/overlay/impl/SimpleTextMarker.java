/*
 * A TextView overlay cell showing a chainable text label with its bottom centre on the projected
 * map point.
 */
package com.midaza.gl.overlay.impl;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.overlay.OverlayCell;

/**
 * 只有单个文本的浮层元素
 *
 */
public class SimpleTextMarker extends TextView implements OverlayCell {

    private String floorId = "";
    private Coordinate coordinate;

    public SimpleTextMarker(Context context) {
        // The default coordinate is (0, 0) rather than null, so the controller projects it instead
        // of skipping it.
        this(context, new Coordinate(0.0, 0.0), "");
    }

    public SimpleTextMarker(Context context, Coordinate coordinate, String floorId) {
        super(context);
        this.floorId = floorId;
        this.coordinate = coordinate;
    }

    public SimpleTextMarker click(View.OnClickListener l) {
        setOnClickListener(l);
        return this;
    }

    public SimpleTextMarker coordinate(Coordinate coordinate) {
        this.coordinate = coordinate;
        return this;
    }

    /**
     * 设置元素所在楼层ID
     *
     * @param floorId 楼层ID
     * @return
     */
    public SimpleTextMarker floorId(String floorId) {
        this.floorId = floorId;
        return this;
    }

    @Override
    public String getFloorId() {
        return floorId;
    }

    @Override
    public Coordinate getGeoCoordinate() {
        return coordinate;
    }

    /**
     * 元素的定位方法
     * 屏幕坐标系定位,当元素可见时会被调用
     *
     * @param screenCoordinate double[0]:x,double[1]:y
     */
    @Override
    public void position(double[] screenCoordinate) {
        if (screenCoordinate != null) {
            // getWidth() / 2 is integer division done before the subtraction: width 101 gives 50,
            // so a point at (300, 400) with height 40 puts the top-left corner at (250, 360).
            setX((float) (screenCoordinate[0] - getWidth() / 2));
            setY((float) (screenCoordinate[1] - getHeight()));
        }
    }

    public SimpleTextMarker text(String text) {
        setText(text);
        return this;
    }
}
