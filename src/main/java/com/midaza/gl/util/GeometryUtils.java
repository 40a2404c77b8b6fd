/*
 * Static helpers over JTS geometries: counting segments, flattening a geometry into coordinate
 * arrays, building rectangle and circle outlines, and finding the closest points between two
 * geometries.
 */
package com.midaza.gl.util;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import java.util.List;

@SuppressWarnings("unused")
public class GeometryUtils {
    public static int countSegments(Geometry geometry){
        // Points minus parts equals segments for line parts: a MultiLineString with parts of 3 and
        // 4 points gives 7 - 2 = 5. A null geometry gives 0.
        return geometry != null ? geometry.getNumPoints() - geometry.getNumGeometries() : 0;
    }
    /**
     * Flattens only one level and returns a vertex count. A closed ring counts every point and an
     * open line one fewer, so two 5-point parts give 8 when isClose is false.
     */
    public static int collectCoordinates(Geometry geometry, List<Coordinate[]> segments, boolean isClose){
        int count = 0;
        if(geometry instanceof GeometryCollection){
            GeometryCollection collection = (GeometryCollection) geometry;
            for(int i=0;i<collection.getNumGeometries();i++){
                Coordinate[] coordinates = collection.getGeometryN(i).getCoordinates();
                count += isClose ? coordinates.length : (coordinates.length-1);
                segments.add(coordinates);
}
        }else{
            segments.add(geometry.getCoordinates());
            count += isClose ? geometry.getCoordinates().length : (geometry.getCoordinates().length-1);
}
        return count;
    }

    /**
     * Recurses into nested collections, so each leaf geometry gets its own array.
     */
    public static void collectAllCoordinates(Geometry geometry,  List<Coordinate[]> segments){
        if(geometry instanceof GeometryCollection){
            for(int i=0;i<geometry.getNumGeometries();i++){
                collectAllCoordinates(geometry.getGeometryN(i),segments);
            }
        }else{
            segments.add(geometry.getCoordinates());
        }
    }

    public static Polygon createRectangle(GeometryFactory factory, Coordinate min, Coordinate max){
        // The ring runs min, (min.x, max.y), max, (max.x, min.y), then min again, so it closes.
        Coordinate[] coordinates = new Coordinate[]{
                min,
                new Coordinate(min.x,max.y),
                max,
                new Coordinate(max.x,min.y),
                min
        };

        return factory.createPolygon(coordinates);
    }

    public static Coordinate[]  createCircle(int step,double centerX,double centerY,double radius){
        // Places step points evenly spaced by angle, plus a closing copy. Step 4 with radius 1 at
        // the origin gives (1,0), about (0,1), (-1,0), about (0,-1), then (1,0) again.
        Coordinate[] coordinates = new Coordinate[step+1];
        for(int i = 0;i<step ;i++){
            double angle = (double) i / step * Math.PI * 2;
            double x = radius * Math.cos(angle);
            double y = radius * Math.sin(angle);

            coordinates[i] =new Coordinate(x+centerX,y+centerY);
        }
        coordinates[step]=coordinates[0];
        return coordinates;
    }


    public static Coordinate[] nearestPoints(Geometry geometry0,Geometry geometry1){
        return new DistanceOp(geometry0,geometry1).nearestPoints();
    }

}
