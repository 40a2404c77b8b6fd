/*
 * Draws a scale bar for the map view most recently passed to refresh. On each draw it asks MapUtil
 * for the on-screen pixel length of each candidate distance in ascending order and keeps the last
 * one that fits the view's width. refresh stores the view and requests a redraw through
 * postInvalidate, so it may be called off the main thread, and setEnable shows or hides the
 * widget.
 */
package com.midaza.gl.widget.impl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.midaza.gl.util.DensityUtil;
import com.midaza.gl.view.MapUtil;
import com.midaza.gl.view.MapView;
import com.midaza.gl.widget.IScaleView;

/**
 * Scale bar: the longest of a few round distances whose length on the map fits the view's width,
 * drawn as a bar with end ticks and labelled in metres.
 */
public class ScaleView extends View implements IScaleView {
    /**
     * These must stay ascending, because the search stops at the first distance that no longer
     * fits.
     */
    private static final int[] DISTANCES = {1, 2, 5, 10, 20, 50, 100, 200, 500, 1000};
    private MapView mapView = null;
    private Paint paint = new Paint();
    private float tickSize;

    public ScaleView(Context context) {
        super(context);
        initView();
    }

    public ScaleView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView();
    }

    public ScaleView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initView();
    }

    private void initView() {
        this.tickSize = DensityUtil.dp2px(getContext(), 4f);
        this.paint.setAntiAlias(true);
        this.paint.setColor(Color.DKGRAY);
        this.paint.setStrokeWidth(DensityUtil.dp2px(getContext(), 1.5f));
        this.paint.setTextSize(DensityUtil.dp2px(getContext(), 10f));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until refresh() has supplied a map view.
        if (this.mapView == null) {
            return;
        }
        int distance = 0;
        float length = 0;
        for (int d : DISTANCES) {
            float l = MapUtil.getPixelLengthFromRealDistance(this.mapView, d);
            // A non-positive length, or one wider than the view, ends the search; on a 250 px view
            // where 5 m measures 150 px and 10 m measures 300 px, 5 m is kept.
            if (l <= 0 || l > getWidth()) {
                break;
            }
            distance = d;
            length = l;
        }
        // When no candidate fits, nothing is drawn.
        if (distance == 0) {
            return;
        }
        // The bar sits one stroke width above the bottom edge, the ticks rise tickSize above it,
        // and the label's baseline sits two tick sizes up.
        float y = getHeight() - this.paint.getStrokeWidth();
        canvas.drawLine(0, y, length, y, this.paint);
        canvas.drawLine(0, y, 0, y - this.tickSize, this.paint);
        canvas.drawLine(length, y, length, y - this.tickSize, this.paint);
        canvas.drawText(distance + " m", 0, y - 2 * this.tickSize, this.paint);
    }

    @Override
    public void refresh(MapView mapView) {
        this.mapView = mapView;
        postInvalidate();
    }

    @Override
    public void setEnable(boolean enable) {
        setVisibility(enable ? VISIBLE : GONE);
    }
}
