package com.midaza.gl.widget.impl;

import android.graphics.Bitmap;

import com.midaza.gl.view.MapView;
import com.midaza.gl.widget.ICompassView;
import com.midaza.gl.widget.IFloorView;
import com.midaza.gl.widget.IMapUIController;
import com.midaza.gl.widget.IScaleView;
import com.midaza.gl.widget.IZoomView;

/**
 * Forwards map state to whichever widgets are set; every call is skipped when its widget is null.
 */
public class MapUIController implements IMapUIController {
    private ICompassView compassView;
    private IScaleView scaleView;
    private IZoomView zoomView;
    private IFloorView floorView;
    private MapView mapView;

    public MapUIController() {
    }

    @Override
    public void bindMapView(MapView mapView2) {
        // Re-attaches the zoom widget so it tracks the new map view.
        this.mapView = mapView2;
        if (this.zoomView != null) {
            this.zoomView.onAttachMapView(mapView2);
        }
    }

    @Override
    public void enableCompass(boolean z) {
        if (this.compassView != null) {
            this.compassView.setEnable(z);
        }
    }

    @Override
    public void enableFloorView(Boolean bool) {
        if (this.floorView != null) {
            this.floorView.setEnable(bool);
        }
    }

    @Override
    public void enableScaleView(boolean z) {
        if (this.scaleView != null) {
            this.scaleView.setEnable(z);
        }
    }

    @Override
    public void enableZoomView(boolean z) {
        if (this.zoomView != null) {
            this.zoomView.setEnable(z);
        }
    }

    public IFloorView getFloorView() {
        return this.floorView;
    }

    @Override
    public void setCompassImage(Bitmap bitmap) {
        if (this.compassView != null) {
            this.compassView.setCompassImage(bitmap);
        }
    }

    @Override
    public void setCompassView(ICompassView iCompassView) {
        this.compassView = iCompassView;
    }

    @Override
    public void setFloorView(IFloorView iFloorView) {
        this.floorView = iFloorView;
    }

    @Override
    public void setScaleView(IScaleView iScaleView) {
        this.scaleView = iScaleView;
    }

    @Override
    public void setZoomView(IZoomView iZoomView) {
        this.zoomView = iZoomView;
        // The zoom widget gets the current map view, null before bindMapView.
        if (this.zoomView != null) {
            this.zoomView.onAttachMapView(this.mapView);
        }
    }

    @Override
    public void updateCurrentFloor(String str) {
        if (this.floorView != null) {
            this.floorView.refresh(str);
        }
    }

    /**
     * The angle is ignored; the compass reads the rotation from mapView instead.
     */
    @Override
    public void updateRotate(double d) {
        if (this.compassView != null) {
            this.compassView.refresh(this.mapView);
        }
    }

    /**
     * The scale is ignored; the scale widget reads it from mapView instead.
     */
    @Override
    public void updateScale(double d) {
        if (this.scaleView != null) {
            this.scaleView.refresh(this.mapView);
        }
    }
}
