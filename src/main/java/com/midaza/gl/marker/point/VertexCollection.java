/*
 * Keeps every vertex in an ordered list and maps each distinct vertex to the index it first
 * received, so indexOf reuses an index for equal vertices while add always appends. The bound
 * updaters rewrite the four bound fields of matching vertices in place and drop the cached bounds
 * array. The flat array builders walk the list in index order. getCachedBounds builds its array
 * once and returns that same array until invalidateCache runs.
 */
package com.midaza.gl.marker.point;

import com.midaza.gl.util.ColorUtils;
import com.midaza.gl.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

public class VertexCollection {

    /**
     * Key equality uses Vertex.equals, which compares every float field and the label, so two
     * separate objects with identical values share one entry.
     */
    private LinkedHashMap<Vertex, Integer> vertexMap = null;
    /**
     * Every vertex in index order; add keeps duplicates here that the map cannot hold.
     */
    private final ArrayList<Vertex> vertexList = new ArrayList<>();
    /**
     * Stays equal to vertexList.size(), because indexOf and add increment it exactly when they
     * append.
     */
    private int nextIndex = 0;

    public VertexCollection() {
        vertexMap = new LinkedHashMap<Vertex, Integer>();
    }

    public int size() {
        return vertexList.size();
    }

    /**
     * Example: indexOf(a) gives 0, indexOf(b) gives 1, and a later indexOf on a copy of a gives 0
     * without appending, so size stays 2.
     */
    public int indexOf(Vertex v) {
        if (vertexMap.containsKey(v)) {
            return vertexMap.get(v);
        }

        final int index = nextIndex;
        vertexMap.put(v, nextIndex++);
        vertexList.add(v);
        return index;
    }

    /**
     * Appends the vertex under the next index even when an equal one is already stored.
     */
    public void add(Vertex v) {
        // The map keeps the first index of a repeated vertex, so a later indexOf on an equal
        // vertex returns that earlier index and not this append's.
        if (!vertexMap.containsKey(v)) {
            vertexMap.put(v, nextIndex);
        }
        nextIndex++;
        vertexList.add(v);
    }

    /**
     * Splits the packed color into four channels with ColorUtils and writes them as left, top,
     * right and bottom on every vertex.
     */
    public boolean applyPackedBounds(int color) {
        return this.updateBoundsMatching(null, true, ColorUtils.red(color), ColorUtils.green(color), ColorUtils.blue(color), ColorUtils.alpha(color));
    }

    public boolean updateBounds(String label, float l, float t, float r, float b) {
        return this.updateBoundsMatching(label, false, l, t, r, b);
    }

    /**
     * Returns false for an empty collection or when no label matches, but the cache is dropped in
     * every case.
     */
    public boolean updateBoundsMatching( String label, boolean applyToAll, float l, float t, float r, float b) {
        boolean matched = false;
        for (Vertex v : getVertices()) {
            if (applyToAll || StringUtils.equals(v.label, label)) {
                v.left = l;
                v.top = t;
                v.right = r;
                v.bottom = b;
                matched = true;
            }
        }

        invalidateCache();
        return matched;
    }

    /**
     * Returns the live backing list, so changes made through it skip the index map and nextIndex.
     */
    public Collection<Vertex> getVertices() {
        return vertexList;
    }

    /**
     * Seven floats per vertex; with two vertices the array holds 14 floats and the second vertex
     * starts at offset 7.
     */
    public float[] getVertexArray() {
        float[] vertexArray = new float[size() * 7];

        int index = 0;
        for (Vertex v : getVertices()) {
            vertexArray[index++] = v.x;
            vertexArray[index++] = v.y;
            vertexArray[index++] = v.z;
            vertexArray[index++] = v.w;
            vertexArray[index++] = v.sizeX;
            vertexArray[index++] = v.sizeY;
            vertexArray[index++] = v.sizeZ;
        }
        return vertexArray;
    }

    public float[] getBoundsArray() {
        float[] vertexArray = new float[size() * 9];

        int off = 0;
        for (Vertex v : getVertices()) {
            vertexArray[off++] = v.x;
            vertexArray[off++] = v.y;
            vertexArray[off++] = v.z;
            vertexArray[off++] = v.w;
            vertexArray[off++] = v.left;
            vertexArray[off++] = v.top;
            vertexArray[off++] = v.right;
            vertexArray[off++] = v.bottom;
        }
        return vertexArray;
    }

    private float[] cachedBounds = null;

    /**
     * A vertex added, or a bound set directly on a vertex, shows up only after invalidateCache,
     * because the length and values are fixed when the array is first built.
     */
    public float[] getCachedBounds() {
        if (cachedBounds != null) {
            return cachedBounds;
        }

        cachedBounds = new float[size() * 4];

        int offs = 0;
        for (Vertex v : getVertices()) {
            cachedBounds[offs++] = v.left;
            cachedBounds[offs++] = v.top;
            cachedBounds[offs++] = v.right;
            cachedBounds[offs++] = v.bottom;
        }

        return cachedBounds;
    }

    public void invalidateCache() {
        cachedBounds = null;
    }
}
