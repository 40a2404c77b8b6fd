/*
 * Extends the matrix shader with eye position, specular uniforms and a flat colour uniform.
 * setLighting copies a StyleSet's offset and six colours into the light and material uniforms,
 * then sends the camera eye position. The other setters upload matrices, a texture unit or single
 * colours on their own. Every upload targets the program currently in use, so use() must run
 * first.
 */
package com.midaza.gl.shader;

import static android.opengl.GLES20.*;

import com.midaza.gl.GLContext;
import com.midaza.gl.matrix.Matrix4;
import com.midaza.gl.matrix.vector.Vector3;
import com.midaza.gl.style.StyleSet;

public class LightingProgram extends MatrixProgram {

    /**
     * Public and mutable. The -1 start values are always replaced in the constructor, and GL
     * ignores uploads to location -1 when a shader lacks the uniform.
     */
    public int colorUniformLocation = -1;
    public int eyePosLocation = -1;
    public int specularMaterialLocation = -1;
    public int specularLightColorLocation = -1;

    public LightingProgram(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);

        colorUniformLocation = glGetUniformLocation(programId, "u_Color");

        eyePosLocation = glGetUniformLocation(programId, "u_EyePos"); // 摄像机位置
        specularLightColorLocation = glGetUniformLocation(programId, "u_specularLightColor");
        specularMaterialLocation = glGetUniformLocation(programId, "u_specularMaterial");
    }


    /**
     * Sends the three components as one vec3.
     */
    private void setEyePos(Vector3 pos) {
        glUniform3fv(eyePosLocation, 1, pos.getComponents(), 0);
    }

    /**
     * Binds the texture to unit 0 and points the sampler uniform inherited from MatrixProgram at
     * unit 0; the unit number must match in both calls.
     */
    public void bindTexture(int textureID) {
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, textureID);
        glUniform1i(textureUnitLocation, 0);
    }

    /**
     * A null style returns before anything is uploaded, so the previous lighting values stay in
     * effect for this program.
     */
    public void setLighting(GLContext context, StyleSet style) {
        if (style == null) {
            return;
        }
        // Style colours are uploaded in this fixed order: stroke, fill, outline, halo, label and
        // shadow, to ambient material, ambient light, diffuse light, diffuse material, specular
        // light and specular material.
        glUniform3fv(lightPosLocation, 1, style.getOffset().getComponents(), 0);

        glUniform4fv(ambientMaterialLocation, 1, style.getStrokeColor().getComponents(), 0);
        glUniform4fv(ambientLightColorLocation, 1, style.getFillColor().getComponents(), 0);
        glUniform4fv(diffuseLightColorLocation, 1, style.getOutlineColor().getComponents(), 0);
        glUniform4fv(diffuseMaterialLocation, 1, style.getHaloColor().getComponents(), 0);
        glUniform4fv(specularLightColorLocation, 1, style.getLabelColor().getComponents(), 0);
        glUniform4fv(specularMaterialLocation, 1, style.getShadowColor().getComponents(), 0);

        // Built from the camera's current eye, so this must be called again after the camera
        // moves.
        setEyePos(new Vector3(
                context.getCamera().getEyeX(),
                context.getCamera().getEyeY(),
                context.getCamera().getEyeZ()
        ));
    }

    /**
     * Uploads only the model matrix and its derived normal matrix, so projection and view are set
     * separately through setProjectionAndView.
     */
    public void setModelMatrices(Matrix4 model) {
        //uniform
        glUniformMatrix4fv(modelMatrixLocation, 1, false, model.getValues(), 0);
        // Recomputed from the model matrix on every call.
        Matrix4 normalMatrix = model.normalMatrix();
        glUniformMatrix4fv(normalMatrixLocation, 1, false, normalMatrix.getValues(), 0);
    }

    public void setProjectionAndView(Matrix4 projection, Matrix4 view) {
        //uniform
        glUniformMatrix4fv(projectionMatrixLocation, 1, false, projection.getValues(), 0);
        glUniformMatrix4fv(viewMatrixLocation, 1, false, view.getValues(), 0);
    }

    /**
     * Only the first three entries are read; alpha is forced to 1.
     */
    public void setAmbientLight(float[] a) {
        glUniform4f(ambientLightColorLocation, a[0], a[1], a[2], 1);
    }


    /**
     * Uploads a vec3, so c must hold at least three floats and any fourth value is ignored.
     */
    public void setColor(float[] c) {
        glUniform3fv(colorUniformLocation, 1, c, 0);
    }

    /**
     * Copies three channels into a new array and forces alpha to 1.
     */
    public void setSpecularLightColor(float[] c) {
        glUniform4fv(specularLightColorLocation, 1, new float[]{c[0], c[1], c[2], 1}, 0);
    }

}
