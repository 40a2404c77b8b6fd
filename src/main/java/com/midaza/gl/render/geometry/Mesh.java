/*
 * Describes one drawable piece of a model: a short index array plus material name and index, tied
 * to the ShapeContainer that owns the shared vertex data. The nested triples are value types for
 * deduplicating face corners and vertex attributes by content. Constructing a Mesh only records
 * the parent; adding it to the container takes a separate addShape call.
 */
package com.midaza.gl.render.geometry;

import java.util.Arrays;

public class Mesh {

    public static class IndexTriple {
        public int positionIndex;
        public int textureIndex;
        public int normalIndex;
        public int groupIndex = -1;

        /**
         * Joins the three indices with slashes, so 3, 1, 2 gives "3/1/2"; groupIndex is left out
         * here as in equals and hashCode, so corners differing only in group compare equal.
         */
        public String toKey() {
            return positionIndex + "/" + textureIndex + "/" + normalIndex;
        }

        @Override
        public boolean equals(Object $that) {
            return this == $that || $that instanceof IndexTriple &&
                    this.positionIndex == ((IndexTriple) $that).positionIndex &&
                    this.textureIndex == ((IndexTriple) $that).textureIndex &&
                    this.normalIndex == ((IndexTriple) $that).normalIndex;
        }

        @Override
        public int hashCode() {
            int $result = positionIndex;
            $result = 31 * $result + textureIndex;
            $result = 31 * $result + normalIndex;
            return $result;
        }
    }

    public static class FloatTriple {
        /**
         * Holds a position, texture coordinate or normal (x, y, z; a texture coordinate uses the
         * first two); equality compares the array contents, not identity.
         */
        public float[] components = new float[3];

        @Override
        public boolean equals(Object $that) {
            return this == $that || $that instanceof FloatTriple
                    && Arrays.equals(components, ((FloatTriple) $that).components);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(components);
        }
    }

    private String materialName;
    /**
     * Stored as short, so each index must fit in -32768..32767.
     */
    private short[] indices;
    private int materialIndex;
    private ShapeContainer parent = null;

    public Mesh(ShapeContainer parent){
        this.parent = parent;
    }

    public void setMaterialIndex(int materialIndex) {
        this.materialIndex = materialIndex;
    }

    public void setMaterialName(String materialName) {
        this.materialName = materialName;
    }

    public void setIndices(short[] indices) {
        this.indices = indices;
    }

    public short[] getIndices() {
        return indices;
    }

    public String getMaterialName() {
        return materialName;
    }
}
