/*
 * Container that keeps added meshes in one list in insertion order, ungrouped.
 */
package com.midaza.gl.render.geometry;

import java.util.ArrayList;

public class ShapeList extends ShapeContainer {

    private ArrayList<Mesh> shapes = new ArrayList<>();

    public ArrayList<Mesh> getShapes() {
        return shapes;
    }

    @Override
    public void addShape(Mesh shape) {
        shapes.add(shape);
    }
}
