/*
 * Turns JTS polygons into poly2tri Delaunay triangles. convert walks the geometry's parts, and
 * triangulate builds one poly2tri polygon from each exterior ring plus its holes, runs Poly2Tri,
 * and appends the triangles to a shared list. toPoly2Tri drops each ring's repeated closing point
 * and rejects rings with fewer than three distinct positions.
 */
package com.midaza.gl.geometry.triangulation;

import com.midaza.gl.exception.TriangulationException;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Polygon;

import org.poly2tri.Poly2Tri;
import org.poly2tri.geometry.polygon.PolygonPoint;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;

import java.util.ArrayList;
import java.util.List;

/**
 * Triangulates polygons (with holes) into the triangles the fill renderers draw.
 */
public class GeometryConverter {

    private GeometryConverter() {
    }

    /**
     * A Polygon or MultiPolygon (each part in turn) becomes triangles; other geometries give none.
     */
    public static List<DelaunayTriangle> convert(Geometry geometry) throws TriangulationException {
        List<DelaunayTriangle> triangles = new ArrayList<>();
        // A single Polygon reports one part, itself, so plain polygons and multipolygons go
        // through the same loop.
        for (int i = 0; i < geometry.getNumGeometries(); i++) {
            Geometry part = geometry.getGeometryN(i);
            // Parts that are not polygons are skipped, so a collection mixing lines and polygons
            // yields triangles only for the polygons.
            if (part instanceof Polygon) {
                triangulate((Polygon) part, triangles);
            }
        }
        return triangles;
    }

    private static void triangulate(Polygon polygon, List<DelaunayTriangle> out) throws TriangulationException {
        org.poly2tri.geometry.polygon.Polygon shape = toPoly2Tri(polygon.getExteriorRing());
        for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
            shape.addHole(toPoly2Tri(polygon.getInteriorRingN(i)));
        }
        try {
            // A failure in any part throws out of convert, so the triangles already collected for
            // earlier parts are never returned.
            Poly2Tri.triangulate(shape);
        } catch (RuntimeException e) {
            throw new TriangulationException("could not triangulate " + polygon, e);
        }
        out.addAll(shape.getTriangles());
    }

    /**
     * A ring's closing point repeats its first, and poly2tri takes each point once.
     */
    private static org.poly2tri.geometry.polygon.Polygon toPoly2Tri(LineString ring) throws TriangulationException {
        Coordinate[] coordinates = ring.getCoordinates();
        List<PolygonPoint> points = new ArrayList<>();
        // A closed square ring has five coordinates with the last equal to the first, and it gives
        // four points.
        for (int i = 0; i < coordinates.length - 1; i++) {
            points.add(new PolygonPoint(coordinates[i].x, coordinates[i].y));
        }
        // A triangle's ring has four coordinates and gives three points; anything shorter is
        // rejected here.
        if (points.size() < 3) {
            throw new TriangulationException("a ring needs three points: " + ring);
        }
        return new org.poly2tri.geometry.polygon.Polygon(points);
    }
}
