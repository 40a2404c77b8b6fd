/*
 * Holds one map feature read from a GeoJSON-style object: its type, id, JTS geometry and a
 * string-keyed property map. fromJson fills the map with each property's text and parses the
 * geometry with the engine's shared reader. Category, center and radius are derived lazily from
 * that map on first access and kept in fields, so later edits to the properties do not reach them.
 * The copy constructor gives the copy its own map and geometry, so adding or removing properties
 * on a copy leaves the source alone.
 */
package com.midaza.gl.model;

import com.midaza.gl.MapEngine;
import com.midaza.gl.util.StringUtils;
import com.midaza.gl.geometry.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Feature {
    /**
     * Orders features by ascending geometry area, e.g. areas 4.0 and 12.5 put the 4.0 feature
     * first; every compared feature needs a non-null geometry.
     */
    public static final Comparator<Feature> COMPARATOR_AREA = new Comparator<Feature>() {

        @Override
        public int compare(Feature lhs, Feature rhs) {
            return Double.compare(lhs.getGeometry().getArea(), rhs.getGeometry().getArea());
        }
    };
    private String id = "";
    private String type = "Feature";
    private Geometry geometry;
    private Map<String, Object> properties;
    private long category;
    private Coordinate center;
    private double radius = -1;

    public Feature() {

    }

    /**
     * Returns null for an empty string or for text that is not a JSON object; the parse error is
     * swallowed.
     */
    public static Feature fromJson(String propertiesString) {
        Feature feature = null;
        if (!StringUtils.isEmpty(propertiesString)) {
            try {
                JSONObject jsonObject = new JSONObject(propertiesString);
                feature = fromJson(jsonObject);
            } catch (JSONException e) {
            }
        }
        return feature;
    }

    public static Feature fromJson(JSONObject jsonObject) {
        Feature feature = null;
        if (jsonObject != null) {
            feature = new Feature();
            String geometryStr = "";
            // optString yields an empty string for a missing key, so the type and the geometry
            // text are never null here.
            String type = jsonObject.optString("type");
            feature.setType(type);
            geometryStr = jsonObject.optString("geometry");
            JSONObject propertyObj = jsonObject.optJSONObject("properties");
            if (propertyObj != null) {
                Iterator<String> keys = propertyObj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = propertyObj.optString(key);
                    // An "id" property also sets the feature id and is still kept in the map.
                    if (StringUtils.isEqual("id", key)) {
                        feature.setId(value);
                    }
                    feature.getProperties().put(key, value);
                }

                // Geometry is parsed only inside this branch, so an object with no properties
                // object keeps a null geometry; a parse failure also leaves it null after printing
                // the trace.
                try {
                    feature.setGeometry(MapEngine.GEO_JSON_READER.read(geometryStr));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        return feature;
    }

    public Feature(Feature feature) {
        this.id = feature.id;
        this.radius = feature.radius;
        this.category = feature.category;
        this.type = feature.type;
        // Geometry is rebuilt through the shared factory and the center is built anew, so the copy
        // does not hold the source's Coordinate object.
        this.geometry = MapEngine.GEOMETRY_FACTORY.createGeometry(feature.geometry);
        this.center = feature.center != null ? new Coordinate(feature.center) : null;
        // The new instance has no map yet, so this creates one; entries are copied but their value
        // objects are shared.
        getProperties().clear();
        getProperties().putAll(feature.getProperties());
    }

    public long getCategory() {
        // Zero means not yet read; a missing, empty or non-numeric "categoryid" caches -1, while
        // e.g. "42" caches 42.
        if (category == 0) {
            try {
                String categoryid = getStringProperty("categoryid");
                if (StringUtils.isEmpty(categoryid)) {
                    category = -1;
                } else {
                    category = Long.parseLong(categoryid);
                }
            } catch (Exception e) {
                category = -1;
            }
        }
        return category;
    }

    public Coordinate getCenter() {
        if (center == null) {
            center = new Coordinate();
            // A missing or empty "center" property leaves the coordinate at (0, 0).
            String property = StringUtils.asString(getProperties().get("center"));
            if (StringUtils.isEmpty(property)) {
                return center;
            }
            // strip the surrounding brackets, then read "x,y"
            property = property.substring(1, property.length() - 1);
            // For "[12.5,30]" this gives x 12.5 and y 30; any other part count keeps (0, 0), and
            // if only the second number fails, x keeps its parsed value.
            String[] split = property.split(",");
            if (split.length == 2) {
                try {
                    center.x = Double.parseDouble(split[0]);
                    center.y = Double.parseDouble(split[1]);
                } catch (Exception e) {
                }
            }
        }
        return center;
    }

    public String getDisplay() {
        return StringUtils.asString(properties.get("display"));
    }

    public String getFloorId() {
        return properties == null ? null : properties.get("planar_graph").toString();
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getProperties() {
        // Created on demand so callers can always put into the returned map; after
        // setProperties(null) a fresh map is made here.
        if (properties == null) {
            properties = new HashMap<String, Object>();
        }
        return properties;
    }

    public double getRadius() {
        // Minus one marks "not yet read"; the value is read from its text (fromJson stores every
        // property as a string), and a missing or unparsable "radius" caches 0.
        if (radius == -1) {
            try {
                radius = Double.parseDouble(getProperties().get("radius").toString());
            } catch (Exception e) {
                radius = 0;
            }
        }
        return radius;
    }

    public String getStringProperty(String key) {
        return StringUtils.asString(properties.get(key));
    }

    public String getType() {
        return type;
    }

    public Feature setGeometry(Geometry geometry) {
        this.geometry = geometry;
        return this;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    public void setType(String type) {
        this.type = type;
    }
}
