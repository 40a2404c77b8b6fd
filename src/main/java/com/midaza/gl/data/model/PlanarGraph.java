/*
 * Bundles one floor's named feature collections and derives map-wide geometry from the collection
 * stored under "frame". The first constructor merges every frame feature's geometry into one JTS
 * GeometryCollection and reads its centroid, area and envelope. The second constructor takes the
 * centre from the caller and leaves area and bounds at their defaults. After construction the
 * object only exposes what it holds.
 */
package com.midaza.gl.data.model;

import com.midaza.gl.MapEngine;
import com.midaza.gl.geometry.BoundingRect;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.Point;

import java.util.HashMap;

/**
 * 包含了各种属性的数据集合
 * 包括中心点
 */
public class PlanarGraph {

    /**
     * Stored as given, so later changes made through getDataMap or by the caller show up in every
     * lookup.
     */
    private final HashMap<String, FeatureCollection> dataMap;
    /**
     * Keeps this default rectangle unless the frame calculation reaches its last step.
     */
    private BoundingRect envelopeRect = new BoundingRect();
    private double mapCenterY;
    private double mapCenterX;
    /**
     * Stays 0 when there is no frame, when the second constructor is used, or when the calculation
     * throws before the area is read.
     */
    private double area = 0;
    private String floorId;

    public PlanarGraph(String floorId, HashMap<String, FeatureCollection> dataMap) {
        this.floorId = floorId;
        this.dataMap = dataMap;

        //计算平面图的中心点
        final FeatureCollection frame = dataMap.get("frame");
        // A missing or empty "frame" entry takes the else branch, leaving centre (0, 0), area 0
        // and the default rectangle.
        if (frame != null && frame.getFeatures().size() != 0) {
            try {
                final Geometry[] geometries = new Geometry[frame.getFeatures().size()];
                int i = 0;
                for (Feature feature : frame.getFeatures()) {
                    geometries[i] = feature.getGeometry();
                    i++;
                }
                // Example: frame squares spanning 0..10 and 20..30 on x, both 0..10 on y, give
                // area 200, centroid (15, 5) and bounds (0, 0, 30, 10).
                final GeometryCollection geometryCollection = MapEngine.GEOMETRY_FACTORY.createGeometryCollection(geometries);
                final Point centroid = geometryCollection.getCentroid();
                mapCenterX = centroid.getX();
                mapCenterY = centroid.getY();

                area = geometryCollection.getArea();

                final Envelope envelopeInternal = geometryCollection.getEnvelopeInternal();
                envelopeRect = new BoundingRect(
                        envelopeInternal.getMinX(),
                        envelopeInternal.getMinY(),
                        envelopeInternal.getMaxX(),
                        envelopeInternal.getMaxY()
                );
            } catch (Exception e) {
                // An exception is only printed, so values already assigned keep their results and
                // later ones keep their defaults.
                e.printStackTrace();
            }
        } else {
            mapCenterX = 0;
            mapCenterY = 0;
        }

    }

    /**
     * Skips all frame geometry, so area stays 0 and envelopeRect stays an empty default
     * BoundingRect whatever dataMap contains.
     */
    public PlanarGraph(String floorId, HashMap<String, FeatureCollection> dataMap, double mapCenterX, double mapCenterY) {
        this.mapCenterX = mapCenterX;
        this.mapCenterY = mapCenterY;
        this.dataMap = dataMap;
        this.floorId = floorId;
    }

    public double getArea() {
        return area;
    }

    public HashMap<String, FeatureCollection> getDataMap() {
        return dataMap;
    }

    public BoundingRect getEnvelopeRect() {
        return envelopeRect;
    }

    /**
     * Plain HashMap lookup, so an unknown name returns null.
     */
    public FeatureCollection getFeatureCollectionByName(String name) {
        return dataMap.get(name);
    }

    public String getFloorId() {
        return floorId;
    }

    public double getMapCenterX() {
        return mapCenterX;
    }

    public double getMapCenterY() {
        return mapCenterY;
    }

}
