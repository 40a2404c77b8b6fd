package com.midaza.gl.data;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;

/**
 * Reads a GeoJSON geometry through JTS; safe to share between threads.
 */
public class GeoJsonReader {

    public Geometry read(String json) throws ParseException {
        try {
            // JTS' reader keeps no state between reads, but is not documented as thread-safe.
            return new com.vividsolutions.jts.io.geojson.GeoJsonReader().read(json);
        } catch (ParseException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ParseException(e);
        }
    }
}
