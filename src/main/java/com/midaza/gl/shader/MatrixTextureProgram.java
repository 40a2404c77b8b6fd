/*
 * Looks up projection, view and model matrices plus one sampler uniform and a texture-coordinate
 * attribute for an unlit textured shader. Callers bind a texture with bindTexture and upload
 * matrices with setMatrices, in either order, after use().
 */
package com.midaza.gl.shader;

import static android.opengl.GLES20.*;

import com.midaza.gl.matrix.Matrix4;

public class MatrixTextureProgram extends ShaderProgram {

    // uniform locations
    public final int viewMatrixLocation;
    public final int projectionMatrixLocation;
    public final int modelMatrixLocation;

    public final int textureUnitLocation;

    public final int textureCoordLocation;

    public MatrixTextureProgram(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);

        // uniform
        viewMatrixLocation = glGetUniformLocation(programId, "viewMatrix");
        projectionMatrixLocation = glGetUniformLocation(programId, "projectionMatrix");
        modelMatrixLocation = glGetUniformLocation(programId, "modelMatrix");

        // texture
        textureUnitLocation = glGetUniformLocation(programId, "u_TextureUnit");

        // texture
        textureCoordLocation = glGetAttribLocation(programId, "a_TextureCoor");
    }

    /**
     * Texture unit 0 is activated and the sampler is set to 0; the two numbers must stay equal.
     */
    public void bindTexture(int textureID) {
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, textureID);
        glUniform1i(textureUnitLocation, 0);
    }

    /**
     * Unlike MatrixProgram, no normal matrix is computed or sent.
     */
    public void setMatrices(Matrix4 projection, Matrix4 view, Matrix4 model) {
        //uniform
        glUniformMatrix4fv(projectionMatrixLocation, 1, false, projection.getValues(), 0);
        glUniformMatrix4fv(viewMatrixLocation, 1, false, view.getValues(), 0);
        glUniformMatrix4fv(modelMatrixLocation, 1, false, model.getValues(), 0);
    }

}
