/*
 * Holds the four widgets and the map view, and forwards each call to the matching widget; a call
 * does nothing when that widget has not been set. The zoom widget is attached to the map view both
 * in bindMapView and in setZoomView, so those two can be called in either order. updateRotate and
 * updateScale ignore their numbers. Instead they hand the map view to the compass and scale
 * widgets, which read their values from it.
 */
package com.midaza.gl.widget.impl;

import android.graphics.Bitmap;

import com.midaza.gl.view.MapView;
import com.midaza.gl.widget.ICompassView;
import com.midaza.gl.widget.IFloorView;
import com.midaza.gl.widget.IMapUIController;
import com.midaza.gl.widget.IScaleView;
import com.midaza.gl.widget.IZoomView;

public class MapUIController implements IMapUIController {
    private ICompassView compassView;
    private IScaleView scaleView;
    private IZoomView zoomView;
    private IFloorView floorView;
    /**
     * Passed to the compass and scale widgets on each update. It is null until bindMapView, and
     * CompassView then draws nothing.
     */
    private MapView mapView;

    public MapUIController() {
    }

    @Override
    public void bindMapView(MapView mapView) {
        this.mapView = mapView;
        if (this.zoomView != null) {
            this.zoomView.onAttachMapView(mapView);
        }
    }

    @Override
    public void enableCompass(boolean enable) {
        if (this.compassView != null) {
            this.compassView.setEnable(enable);
        }
    }

    /**
     * The Boolean is passed on unchanged; FloorView unboxes it, so a null value fails there.
     */
    @Override
    public void enableFloorView(Boolean enable) {
        if (this.floorView != null) {
            this.floorView.setEnable(enable);
        }
    }

    @Override
    public void enableScaleView(boolean enable) {
        if (this.scaleView != null) {
            this.scaleView.setEnable(enable);
        }
    }

    @Override
    public void enableZoomView(boolean enable) {
        if (this.zoomView != null) {
            this.zoomView.setEnable(enable);
        }
    }

    /**
     * Not part of the interface; returns the floor widget last set, which may be null.
     */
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
    public void setCompassView(ICompassView compassView) {
        this.compassView = compassView;
    }

    @Override
    public void setFloorView(IFloorView floorView) {
        this.floorView = floorView;
    }

    @Override
    public void setScaleView(IScaleView scaleView) {
        this.scaleView = scaleView;
    }

    @Override
    public void setZoomView(IZoomView zoomView) {
        this.zoomView = zoomView;
        // The zoom widget gets the current map view, null before bindMapView.
        if (this.zoomView != null) {
            this.zoomView.onAttachMapView(this.mapView);
        }
    }

    @Override
    public void updateCurrentFloor(String floorId) {
        if (this.floorView != null) {
            this.floorView.refresh(floorId);
        }
    }

    @Override
    public void updateRotate(double rotate) {
        if (this.compassView != null) {
            this.compassView.refresh(this.mapView);
        }
    }

    @Override
    public void updateScale(double scale) {
        if (this.scaleView != null) {
            this.scaleView.refresh(this.mapView);
        }
    }
}
