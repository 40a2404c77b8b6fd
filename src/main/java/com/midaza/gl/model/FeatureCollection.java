/*
 * Keeps an ordered list of features, built from a GeoJSON-style object, by copying another
 * collection, or by joining several. Parsing hands each element to Feature.fromJson and keeps only
 * features that end up with a geometry. The bounding envelope is computed from the current
 * geometries on each call.
 */
package com.midaza.gl.model;

import com.midaza.gl.MapEngine;
import com.midaza.gl.util.StringUtils;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureCollection {
    private ArrayList<Feature> features = new ArrayList<Feature>();
    private Envelope envelope = null;

    /**
     * Shallow copy: a new list holding the same Feature objects, so edits to a feature show in
     * both; null input gives null.
     */
    public static FeatureCollection fromFeatureCollection(FeatureCollection featureCollection) {
        FeatureCollection copy = null;
        if (featureCollection == null) {
            return copy;
        }
        copy = new FeatureCollection();
        copy.getFeatures().addAll(featureCollection.getFeatures());
        return copy;
    }

    /**
     * Null for empty or malformed text; the JSON error is swallowed.
     */
    public static FeatureCollection fromJson(String json) {
        FeatureCollection featureCollection = null;
        if (!StringUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                featureCollection = fromJson(jsonObject);
            } catch (JSONException e) {
            }
        }
        return featureCollection;
    }

    public static FeatureCollection fromJson(JSONObject jsonObject) {
        FeatureCollection featureCollection = null;
        if (jsonObject == null) {
            return featureCollection;
        }
        featureCollection = new FeatureCollection();
        // A missing "features" array or a non-object element throws out of the loop, and the catch
        // returns the features added up to that point, possibly none.
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("features");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                Feature feature = Feature.fromJson(json);
                if (feature == null) {
                    continue;
                }
                Geometry geometry = feature.getGeometry();
                // Features whose geometry is absent or failed to parse are dropped.
                if (geometry == null) {
                    continue;
                }

                featureCollection.addFeature(feature);
            }
        } catch (JSONException e) {
        }
        return featureCollection;
    }

    /**
     * Never returns null: features are appended in argument order, null collections are skipped,
     * and a feature present in two inputs appears twice.
     */
    public static FeatureCollection fromMultiFeatureCollection(FeatureCollection... featureCollections) {
        FeatureCollection featureCollection = new FeatureCollection();

        if (featureCollections == null) {
            return featureCollection;
        }
        if (featureCollections.length == 0) {
            return featureCollection;
        }

        for (FeatureCollection multiFeatureCollection : featureCollections) {
            if (multiFeatureCollection != null) {
                featureCollection.getFeatures().addAll(multiFeatureCollection.getFeatures());
            }
        }
        return featureCollection;
    }

    public void addFeature(Feature feature) {
        this.features.add(feature);
        envelope = null;
    }

    public void addFeatures(List<Feature> featureList) {
        this.features.addAll(featureList);
        envelope = null;
    }

    public void clearAllFeature() {
        this.features.clear();
        envelope = null;
    }

    public Envelope getEnvelopeInternal() {
        Envelope envelope = null;
        // Returns null for an empty list; if no feature has a geometry, the empty JTS collection
        // yields an empty envelope instead.
        if (getFeatures() == null || getFeatures().size() == 0) {
            return envelope;
        }
        List<Geometry> geometryList = new ArrayList<Geometry>();
        for (Feature feature : getFeatures()) {
            if (feature.getGeometry() != null) {
                geometryList.add(feature.getGeometry());
            }
        }

        Geometry[] geometries = new Geometry[geometryList.size()];
        geometryList.toArray(geometries);

        // One collection lets JTS compute the combined bounding box, e.g. boxes (0,0)-(2,2) and
        // (5,1)-(6,4) give (0,0)-(6,4).
        GeometryCollection geometryCollection = MapEngine.GEOMETRY_FACTORY.createGeometryCollection(geometries);
        envelope = geometryCollection.getEnvelopeInternal();
        return envelope;
    }

    /**
     * Returns the live list, not a copy, so changes made through it change this collection.
     */
    public ArrayList<Feature> getFeatures() {
        return features;
    }

    public void removeFeature(String id) {
        if (this.features == null) {
            return;
        }
        // Iterator removal avoids a ConcurrentModificationException and removes every feature with
        // the id, not just the first.
        Iterator<Feature> iterator = getFeatures().iterator();
        while (iterator.hasNext()) {
            Feature feature = iterator.next();
            if (StringUtils.isEqual(feature.getId(), id)) {
                iterator.remove();
                envelope = null;
            }
        }
    }

    /**
     * Stores the caller's list itself, so later changes to it show here.
     */
    public void setFeatures(ArrayList<Feature> features) {
        this.features = features;
        envelope = null;
    }
}
