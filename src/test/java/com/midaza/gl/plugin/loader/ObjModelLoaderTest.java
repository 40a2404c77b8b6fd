/*
 * Loads a small OBJ model and its material library through the loader's plain-file path, then
 * checks the result. The checks cover the triangle indices kept per material key, the interleaved
 * vertex array, and the parsed material values. A second case writes a material-less OBJ into the
 * cache directory and checks that its one face is keyed under null.
 */
package com.midaza.gl.plugin.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.midaza.gl.plugin.IModelLoader;
import com.midaza.gl.render.geometry.KeyedShapeCollection;
import com.midaza.gl.render.geometry.MaterialLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ObjModelLoaderTest {

    @Test
    public void loadsShapesPerMaterialWithTheirVerticesAndTheMaterialLibrary() throws Exception {
        // the small model is a test resource, read as a plain file (the loader's Sdcard path)
        String dir = new File(getClass().getResource("/models/marker.obj").toURI()).getParent() + File.separator;

        // The loader result is cast to KeyedShapeCollection so that its per-material shapes,
        // vertex array and material library can be read.
        KeyedShapeCollection model = (KeyedShapeCollection) new ObjModelLoader(RuntimeEnvironment.getApplication())
                .loadModel(IModelLoader.FileType.Sdcard, dir, "marker.obj", true);

        // the quad is split into two triangles over its four corners; the triangle reuses no corner
        // combination (no texture coordinates), so it gets three new vertices
        assertArrayEquals(new short[]{0, 1, 2, 0, 2, 3}, model.getShapesByKey().get("base").get(0).getIndices());
        assertArrayEquals(new short[]{4, 5, 6}, model.getShapesByKey().get("top").get(0).getIndices());
        float[] vertices = model.getVertices();
        // There are seven vertices (the quad's four corners plus the triangle's three) of eight
        // floats each: 3 position, 2 texture, 3 normal. That gives 56 floats, the same stride that
        // slice assumes.
        assertEquals(7 * 8, vertices.length);
        // vertex 2: position 1 1 0, texture 1 -0.25 (v flipped), normal 0 0 1
        assertArrayEquals(new float[]{1, 1, 0, 1, -0.25f, 0, 0, 1}, slice(vertices, 2), 0f);
        // vertex 6: the apex, with no texture coordinates
        assertArrayEquals(new float[]{0.5f, 0.5f, 2, 0, 0, 0, 0, 1}, slice(vertices, 6), 0f);

        MaterialLibrary.Material base = model.getMaterialLibrary().getMaterial("base");
        assertArrayEquals(new float[]{0.9f, 0.2f, 0.2f}, base.diffuse, 0f);
        // The texture path is the model directory joined with the map file name. This is why dir
        // is built to end with a separator.
        assertEquals(dir + "base.png", base.texturePath);
        assertEquals(2, model.getMaterialLibrary().getMaterial("top").mapMode);
    }

    @Test
    public void facesOfAFileWithoutMaterialsMakeOneMeshWithNoMaterial() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        Files.write(new File(dir, "plain.obj").toPath(),
                "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n".getBytes(StandardCharsets.US_ASCII));

        KeyedShapeCollection model = (KeyedShapeCollection) new ObjModelLoader(RuntimeEnvironment.getApplication())
                .loadModel(IModelLoader.FileType.Sdcard, dir.getPath() + File.separator, "plain.obj", true);

        // A face read before any material is selected is stored under the null key, as the only
        // mesh.
        assertArrayEquals(new short[]{0, 1, 2}, model.getShapesByKey().get(null).get(0).getIndices());
        assertEquals(3 * 8, model.getVertices().length);
    }

    /**
     * Copies one vertex's 8-float record; for example, vertex 2 starts at offset 2 * 8 = 16.
     */
    private static float[] slice(float[] vertices, int vertex) {
        float[] out = new float[8];
        System.arraycopy(vertices, vertex * 8, out, 0, 8);
        return out;
    }
}
