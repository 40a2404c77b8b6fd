/*
 * Draws a prebuilt model with the layer's lighting program, issuing one indexed triangle draw per
 * material group. Nothing is uploaded up front. The first draw that finds no buffers uploads the
 * vertex array, builds one index buffer per group, records each group's material by position,
 * loads textures from assets, and returns without drawing. Later draws set the model matrix and
 * the interleaved vertex layout, then walk the groups, switching texture and light colors only
 * when the material differs from the previous group. All GL work happens in draw and release, so
 * both belong on the GL thread.
 */
package com.midaza.gl.layer2;

import android.graphics.Bitmap;
import android.util.SparseArray;

import com.midaza.gl.GLContext;
import com.midaza.gl.shader.LightingProgram;
import com.midaza.gl.layer.ModelLayer;
import com.midaza.gl.matrix.Matrix4;
import com.midaza.gl.render.GlBufferObject;
import com.midaza.gl.render.geometry.KeyedShapeCollection;
import com.midaza.gl.render.geometry.Mesh;
import com.midaza.gl.render.geometry.MaterialLibrary;
import com.midaza.gl.render.geometry.ShapeContainer;
import com.midaza.gl.render.geometry.ShapeList;
import com.midaza.gl.util.BitmapLoader;
import com.midaza.gl.util.StringUtils;
import com.midaza.gl.util.TextureUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import static android.opengl.GLES20.*;

public class PolygonRenderer extends GlBufferObject {

    private ModelLayer layer;
    /**
     * The model matrix handed to the layer's lighting program each frame.
     */
    private Matrix4 modelMatrix;
    private MaterialLibrary.Material currentStyle;
    private int vertexBufferId;
    private int[] indexBufferIds;
    private int[] indexCounts;
    private HashMap<String, Integer> textureIds;
    private SparseArray<MaterialLibrary.Material> styles;

    /**
     * Either a KeyedShapeCollection or a ShapeList; draw casts to ShapeList whenever it is not the
     * former.
     */
    private ShapeContainer data;
    /**
     * Only the constructor sets this true and only draw clears it, so the upload happens at most
     * once per renderer.
     */
    private AtomicBoolean dirty;

    /**
     * The data starts dirty, so the first draw uploads it; the empty id arrays keep release safe
     * before that upload.
     */
    public PolygonRenderer(ModelLayer layer, ShapeContainer data, Matrix4 modelMatrix) {
        this.layer = layer;
        this.data = data;
        this.modelMatrix = modelMatrix;
        this.indexBufferIds = new int[0];
        this.indexCounts = new int[0];
        this.textureIds = new HashMap<>();
        this.styles = new SparseArray<>();
        this.dirty = new AtomicBoolean(true);
    }

    /**
     * Builds one index buffer per key by concatenating the indices of every mesh under that key:
     * meshes of 6 and 12 indices under one key make one buffer of 18 shorts, 36 bytes. The
     * position i in the map's iteration order ties together the buffer id, the count and the
     * material.
     */
    private void uploadIndexedMesh(KeyedShapeCollection mesh) {
        // load vertex buffer

        float[] vertices = mesh.getVertices();

        FloatBuffer vertexBuffer = createFloatBuffer(vertices);

        this.vertexBufferId = generateBuffer();
        bindBuffer(vertexBufferId);
        bufferData(vertices.length * 4, vertexBuffer);
        bindBuffer(0);
        vertexBuffer.clear();

        this.indexBufferIds = new int[mesh.getShapesByKey().size()];
        this.indexCounts = new int[mesh.getShapesByKey().size()];

        int i = 0;
        for (Map.Entry<String, ArrayList<Mesh>> typeMesh : mesh.getShapesByKey().entrySet()) {
            ArrayList<Mesh> shapes = typeMesh.getValue();
            int totalIndexCount = 0;
            for (Mesh shape : shapes) {
                totalIndexCount += shape.getIndices().length;
            }
            ByteBuffer directBuffer = ByteBuffer.allocateDirect(totalIndexCount * 2);
            directBuffer.order(ByteOrder.nativeOrder());
            ShortBuffer indexBuffer = directBuffer.asShortBuffer();//必须调用asShortBuffer才能让byteBuffer升级为shortBuffer

            indexBuffer.position(0);

            for (Mesh m : shapes) {
                indexBuffer.put(m.getIndices());
            }
            indexBuffer.position(0);


            indexBufferIds[i] = generateBuffer();
            indexCounts[i] = totalIndexCount;
            // Without a material library no material is recorded here, so draw falls back to white
            // for that group.
            if (mesh.getMaterialLibrary() != null)
                styles.append(i, mesh.getMaterialLibrary().getMaterial(typeMesh.getKey()));

            bindElementBuffer(indexBufferIds[i]);
            glBufferData(GL_ELEMENT_ARRAY_BUFFER, totalIndexCount * 2, indexBuffer, GL_STATIC_DRAW);
            bindElementBuffer(0);
            indexBuffer.clear();

            i++;
        }
    }

    /**
     * Creates one texture per distinct path from assets and skips paths already in the map, so a
     * texture shared by several materials is created once. Draw relies on every material with a
     * path having an entry here.
     */
    private void loadTextures(ShapeContainer mesh) {
        MaterialLibrary materials = mesh.getMaterialLibrary();
        if (materials == null) return;

        for (Map.Entry<String, MaterialLibrary.Material> es : materials.getMaterials().entrySet()) {
            MaterialLibrary.Material style = es.getValue();
            if (!StringUtils.isEmpty(style.texturePath) && !textureIds.containsKey(style.texturePath)) {
                Bitmap bitmap = BitmapLoader.loadFromAssets(layer.getContext().getContext(), style.texturePath);
                int texId = TextureUtils.createTexture(bitmap, true);
                textureIds.put(style.texturePath, texId);
            }
        }

    }

    /**
     * Builds one index buffer per mesh in list order; each mesh's material is looked up by its
     * material name and stored at the same index.
     */
    private void uploadMesh(ShapeList mesh) {
        float[] vertices = mesh.getVertices();
        FloatBuffer vertexBuffer = createFloatBuffer(vertices);
        this.vertexBufferId = generateBuffer();
        bindBuffer(vertexBufferId);
        bufferData(vertices.length * 4, vertexBuffer);
        bindBuffer(0);
        vertexBuffer.clear();

        int numTypes = mesh.getShapes().size();

        this.indexBufferIds = new int[numTypes];
        this.indexCounts = new int[numTypes];

        for (int i = 0; i < numTypes; i++) {
            Mesh m = mesh.getShapes().get(i);
            styles.put(i, mesh.getMaterialLibrary().getMaterial(m.getMaterialName()));

            short[] indices = m.getIndices();
            indexCounts[i] = indices.length;
            ShortBuffer indexBuffer = createShortBuffer(indices);
            indexBufferIds[i] = generateBuffer();
            bindElementBuffer(indexBufferIds[i]);
            glBufferData(GL_ELEMENT_ARRAY_BUFFER, indices.length * 2, indexBuffer, GL_STATIC_DRAW);
            bindElementBuffer(0);
        }

    }


    @Override
    public void draw(GLContext context) {

        // With no buffers yet, the first call releases whatever ids exist (before the first
        // upload, only the empty arrays and id 0) and then uploads.
        if (vertexBufferId == 0 || indexBufferIds == null || indexBufferIds.length == 0) {
            if (this.data != null && dirty.compareAndSet(true, false)) {
                this.release();
                if (this.data instanceof KeyedShapeCollection) {
                    uploadIndexedMesh((KeyedShapeCollection) this.data);

                } else {
                    uploadMesh((ShapeList) this.data);
                }
                loadTextures(this.data);
            }
            // The frame that uploads draws nothing; the next draw does.
            return;
        }

        LightingProgram program = this.layer.program;
        program.setModelMatrices(this.modelMatrix);

        glBindBuffer(GL_ARRAY_BUFFER, vertexBufferId);
        // 位置属性
        glEnableVertexAttribArray(program.positionLocation);
        // Eight floats per vertex (32 bytes): position at byte 0, texture coordinates at byte 12
        // and the normal at byte 20.
        glVertexAttribPointer(program.positionLocation, 3, GL_FLOAT, false, 8 * 4, 0);

        // 纹理属性(纹理坐标)
        glEnableVertexAttribArray(program.textureCoordinatesLocation);
        glVertexAttribPointer(program.textureCoordinatesLocation, 2, GL_FLOAT, false, 8 * 4, 3 * 4);

        // 法线属性
        glEnableVertexAttribArray(program.normalLocation);
        glVertexAttribPointer(program.normalLocation, 3, GL_FLOAT, false, 8 * 4, 5 * 4);

        // 解绑vbo
        glBindBuffer(GL_ARRAY_BUFFER, 0);

        for (int i = 0; i < this.indexBufferIds.length; i++) {
            int indexBufferId = this.indexBufferIds[i];
            MaterialLibrary.Material style = styles.get(i);

            // Program state changes only when the material differs by equals from the one applied
            // to the previous group.
            if (currentStyle == null || !currentStyle.equals(style)) {

                if (style != null && !StringUtils.isEmpty(style.texturePath)) {
                    // Unboxing needs loadTextures to have registered this path, which it does for
                    // every material with a non-empty path in the same library.
                    int textureId = this.textureIds.get(style.texturePath);

                    program.setTextureEnabled(true);
                    program.bindTexture(textureId);
                } else {
                    program.setTextureEnabled(false);
                }

                if (style != null) {
                    program.setColor(style.diffuse);
                    program.setAmbientLight(style.ambient);

                    program.setSpecularLightColor(style.specular);
                } else {
                    // With no material, only the color is set to white; ambient and specular keep
                    // whatever the previous material left.
                    program.setColor(new float[]{1f, 1f, 1f});
                }

                currentStyle = style;
            }

            glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
            glDrawElements(GL_TRIANGLES, indexCounts[i], GL_UNSIGNED_SHORT, 0);
            glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
        }

        // Reset so that the next frame applies the first group's material again instead of
        // trusting state left in the program.
        this.currentStyle = null;
    }

    @Override
    public void release() {
        super.release();

        // Deletes the index buffers, textures and vertex buffer. The id arrays keep their old
        // values, which the next upload replaces, and clearing the texture map lets loadTextures
        // create the textures again.
        for (int id : indexBufferIds) {
            deleteBuffer(id);
        }

        for (Integer textureId : this.textureIds.values()) {
            int[] ppTextures = new int[1];
            ppTextures[0] = textureId;
            glDeleteTextures(1, ppTextures, 0);
        }

        deleteBuffer(vertexBufferId);
        textureIds.clear();
    }
}
