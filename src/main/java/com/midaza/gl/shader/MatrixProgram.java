/*
 * Looks up the uniform and attribute locations shared by the lit, matrix-driven shaders: four
 * matrices, ambient and diffuse light, and texture switches. Subclasses read these public
 * locations to upload their own values. setMatrices uploads projection, view and model, then
 * derives and uploads the normal matrix from the model.
 */
package com.midaza.gl.shader;

import static android.opengl.GLES20.*;

import com.midaza.gl.matrix.Matrix4;

public class MatrixProgram extends ShaderProgram {

    // uniform locations
    public final int viewMatrixLocation;
    public final int projectionMatrixLocation;
    public final int modelMatrixLocation;
    public final int normalMatrixLocation;

    public final int ambientLightColorLocation;
    public final int ambientMaterialLocation;

    public final int lightPosLocation;
    public final int diffuseLightColorLocation;
    public final int diffuseMaterialLocation;

    // texture
    public final int textureCoordinatesLocation;
    public final int enableTextureLocation;
    public final int textureUnitLocation;

    /**
     * Every location is read once, after the parent links the program. A name the shader lacks or
     * does not use comes back as -1, and uploads to that location are ignored.
     */
    public MatrixProgram(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);

        // uniform
        viewMatrixLocation = glGetUniformLocation(programId, "viewMatrix");
        projectionMatrixLocation = glGetUniformLocation(programId, "projectionMatrix");
        modelMatrixLocation = glGetUniformLocation(programId, "modelMatrix");
        normalMatrixLocation = glGetUniformLocation(programId, "normalMatrix");

        // Holds the ambient light colour; the separate ambient material uniform below holds the
        // material's ambient factor.
        ambientLightColorLocation = glGetUniformLocation(programId, "u_ambientLightColor"); // 环境光照

        ambientMaterialLocation = glGetUniformLocation(programId, "u_ambientMaterial"); // 环境光照

        lightPosLocation = glGetUniformLocation(programId, "u_lightPos"); // 光源/太阳光位置

        diffuseLightColorLocation = glGetUniformLocation(programId, "u_diffuseLightColor"); // 光源/太阳光照
        diffuseMaterialLocation = glGetUniformLocation(programId, "u_diffuseMaterial"); // 材料的漫反射

        // texture
        enableTextureLocation = glGetUniformLocation(programId, "u_enableTexture");
        textureUnitLocation = glGetUniformLocation(programId, "u_TextureUnit");
        // This is a vertex attribute, not a uniform, so it is fed through attribute pointers
        // rather than glUniform calls.
        textureCoordinatesLocation = glGetAttribLocation(programId, "a_TextureCoordinates");
    }

    /**
     * Writes to the program currently in use. The matrices are passed untransposed, so getValues
     * must already be in column-major order.
     */
    public void setMatrices(Matrix4 projection, Matrix4 view, Matrix4 model) {
        //uniform
        glUniformMatrix4fv(projectionMatrixLocation, 1, false, projection.getValues(), 0);
        glUniformMatrix4fv(viewMatrixLocation, 1, false, view.getValues(), 0);
        glUniformMatrix4fv(modelMatrixLocation, 1, false, model.getValues(), 0);


        // Derived from the model matrix alone, so it changes only when the model matrix does.
        Matrix4 normalMatrix = model.normalMatrix();
        glUniformMatrix4fv(normalMatrixLocation, 1, false, normalMatrix.getValues(), 0);
    }

    /**
     * GLSL has no boolean upload, so the flag is sent as the int 1 or 0.
     */
    public void setTextureEnabled(boolean value) {
        glUniform1i(enableTextureLocation, value ? 1 : 0);
    }

}
