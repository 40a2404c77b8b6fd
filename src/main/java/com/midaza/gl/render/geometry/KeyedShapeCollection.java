/*
 * Groups meshes into per-material lists keyed by material name, creating a list on first use;
 * meshes keep insertion order within a group, and a null name forms its own group.
 */
package com.midaza.gl.render.geometry;

import java.util.ArrayList;
import java.util.HashMap;

public class KeyedShapeCollection extends ShapeContainer {
    private HashMap<String, ArrayList<Mesh>> shapesByKey = new HashMap<>();

    public HashMap<String, ArrayList<Mesh>> getShapesByKey() {
        return shapesByKey;
    }

    @Override
    public void addShape(Mesh shape) {
        ArrayList<Mesh> shapeGroup = shapesByKey.get(shape.getMaterialName());
        if (shapeGroup == null) {
            shapeGroup = new ArrayList<Mesh>();
            shapesByKey.put(shape.getMaterialName(), shapeGroup);
        }
        shapeGroup.add(shape);
    }
}
