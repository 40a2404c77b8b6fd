/*
 * Maps material names to Material records holding ambient, diffuse, specular and emissive RGB
 * arrays, glossiness, mapping mode, file type and texture paths. putMaterial replaces any material
 * already stored under the same name, getMaterial returns null for an unknown name, and
 * getMaterials exposes the live map rather than a copy.
 */
package com.midaza.gl.render.geometry;

import com.midaza.gl.plugin.IModelLoader;

import java.util.Arrays;
import java.util.HashMap;

public class MaterialLibrary {
    public static class Material {
        public float[] ambient = new float[3];
        public float[] diffuse = new float[3];
        public float[] specular = new float[3];
        public float[] emissive = new float[3];

        public float glossiness;
        public int mapMode;
        public IModelLoader.FileType fileType;
        public String texturePath;

        public String normalPath;
        public String secondaryPath;

        /**
         * Value equality: color arrays are compared by content and paths with null counting equal
         * only to null, so two materials built separately with the same settings are equal.
         */
        @Override
        public boolean equals(Object $that) {
            if (this == $that) return true;

            if (!($that instanceof Material)) return false;

            Material that = (Material) $that;

            return Float.compare(that.glossiness, glossiness) == 0 &&
                    mapMode == that.mapMode &&
                    fileType == that.fileType &&
                    Arrays.equals(ambient, that.ambient) &&
                    Arrays.equals(diffuse, that.diffuse) &&
                    Arrays.equals(specular, that.specular) &&
                    Arrays.equals(emissive, that.emissive) &&
                    (texturePath != null ? texturePath.equals(that.texturePath) : that.texturePath == null) &&
                    (normalPath != null ? normalPath.equals(that.normalPath) : that.normalPath == null) &&
                    (secondaryPath != null ? secondaryPath.equals(that.secondaryPath) : that.secondaryPath == null);
        }

        @Override
        public int hashCode() {
            int $result = fileType != null ? fileType.hashCode() : 0;
            // Hashing reads the arrays' current contents, so changing a color after using a
            // Material as a hash key makes it unfindable.
            $result = 31 * $result + Arrays.hashCode(ambient);
            $result = 31 * $result + Arrays.hashCode(diffuse);
            $result = 31 * $result + Arrays.hashCode(specular);
            $result = 31 * $result + Arrays.hashCode(emissive);
            // Float.compare in equals tells 0.0f from -0.0f, but both hash to 0 here; equal
            // materials still hash alike, and those two merely collide.
            $result = 31 * $result + (glossiness != +0.0f ? Float.floatToIntBits(glossiness) : 0);
            $result = 31 * $result + (texturePath != null ? texturePath.hashCode() : 0);
            $result = 31 * $result + (normalPath != null ? normalPath.hashCode() : 0);
            $result = 31 * $result + (secondaryPath != null ? secondaryPath.hashCode() : 0);
            $result = 31 * $result + mapMode;
            return $result;
        }
    }

    private HashMap<String, Material> materials = new HashMap<>();

    public Material getMaterial(String materialName) {
        return materials.get(materialName);
    }

    public HashMap<String, Material> getMaterials() {
        return materials;
    }

    public void putMaterial(String matName, Material material) {
        materials.put(matName, material);
    }
}
