/*
 * Builds a vertical pair of fixed-size text buttons in code. Once a map view is attached through
 * onAttachMapView, each button animates that view's camera to its current zoom multiplied by the
 * button's factor, and setEnable shows or hides the pair. Every constructor stores the context
 * before calling initView, because initView needs it for sizing and for creating the buttons.
 */
package com.midaza.gl.widget.impl;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midaza.gl.camera.CameraUpdateFactory;
import com.midaza.gl.util.DensityUtil;
import com.midaza.gl.view.MapView;
import com.midaza.gl.widget.IZoomView;

/**
 * Zoom buttons, in above out: each click animates the camera to half (in) or twice (out) its
 * distance from the target.
 */
public class ZoomView extends LinearLayout implements IZoomView {
    private MapView mapView = null;
    private Context context;
    private int itemSize;

    public ZoomView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public ZoomView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        initView();
    }

    public ZoomView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.context = context;
        initView();
    }

    private void initView() {
        // Each button is a 32 dp square, which on a density-2 screen is 32 × 2 + 0.5 truncated, or
        // 64 px.
        this.itemSize = DensityUtil.dp2px(this.context, 32.0f);
        setOrientation(VERTICAL);
        // Factor 0.5 halves the zoom value, which is the camera distance, bringing the camera
        // closer, while 2.0 doubles it; from 400 the buttons aim for 200 or 800.
        addView(createButton("+", 0.5));
        addView(createButton("-", 2.0));
    }

    private TextView createButton(String text, final double factor) {
        TextView button = new TextView(this.context);
        button.setLayoutParams(new LayoutParams(this.itemSize, this.itemSize));
        button.setGravity(Gravity.CENTER);
        button.setBackgroundColor(Color.WHITE);
        button.setTextColor(Color.BLACK);
        button.setTextSize(18f);
        button.setText(text);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing until a map view is attached.
                if (ZoomView.this.mapView != null) {
                    // The zoom is read at the moment of each click, so the target always follows
                    // the camera's distance at that time.
                    ZoomView.this.mapView.animateCamera(CameraUpdateFactory.zoom(ZoomView.this.mapView.getZoom() * factor));
                }
            }
        });
        return button;
    }

    @Override
    public void onAttachMapView(MapView mapView) {
        this.mapView = mapView;
    }

    @Override
    public void setEnable(boolean enable) {
        setVisibility(enable ? VISIBLE : GONE);
    }
}
