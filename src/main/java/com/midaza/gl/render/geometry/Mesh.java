package com.midaza.gl.render.geometry;

import java.util.Arrays;

public class Mesh {

    /**
     * Equality and hash use only the three indices, so groupIndex never affects matching; toKey
     * joins them, e.g. 1/2/3.
     */
    public static class IndexTriple {
        public int majorIndex;
        public int minorIndex;
        public int patchIndex;
        public int groupIndex = -1;

        public String toKey() {
            return majorIndex + "/" + minorIndex + "/" + patchIndex;
        }

        @Override
        public boolean equals(Object $that) {
            return this == $that || $that instanceof IndexTriple &&
                    this.majorIndex == ((IndexTriple) $that).majorIndex &&
                    this.minorIndex == ((IndexTriple) $that).minorIndex &&
                    this.patchIndex == ((IndexTriple) $that).patchIndex;
        }

        @Override
        public int hashCode() {
            int $result = majorIndex;
            // Standard 31-multiplier hash over the same three fields that equals compares.
            $result = 31 * $result + minorIndex;
            $result = 31 * $result + patchIndex;
            return $result;
        }
    }

    public static class RgbColor {
        /**
         * Holds red, green, blue in that order; equality compares the array contents, not
         * identity.
         */
        public float[] components = new float[3];//rgb

        @Override
        public boolean equals(Object $that) {
            return this == $that || $that instanceof RgbColor
                    && Arrays.equals(components, ((RgbColor) $that).components);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(components);
        }
    }

    private String materialName;
    private short[] indices;
    private int materialIndex;
    private ShapeContainer parent = null;

    /**
     * The parent container is fixed when the mesh is created.
     */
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
