/*
 * Keeps all of its locations private and uploads projection, view and model matrices together with
 * the texture binding in one call. Only the texture-coordinate attribute location is exposed, for
 * setting up vertex data.
 */
package com.midaza.gl.shader;

import static android.opengl.GLES20.*;

import com.midaza.gl.matrix.Matrix4;

public class TextureMatrixProgram extends ShaderProgram {


    private final int textureUnitLocation;

    private final int textureCoordLocation;
    // uniform locations
    private final int viewMatrixLocation;
    private final int projectionMatrixLocation;
    private final int modelMatrixLocation;

    /**
     * Only this class's private fields are filled here.
     */
    public TextureMatrixProgram(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);

        // texture
        textureUnitLocation = glGetUniformLocation(programId, "u_TextureUnit");

        // texture
        textureCoordLocation = glGetAttribLocation(programId, "a_TextureCoordinates");

        // uniform
        viewMatrixLocation = glGetUniformLocation(programId, "viewMatrix");
        projectionMatrixLocation = glGetUniformLocation(programId, "projectionMatrix");
        modelMatrixLocation = glGetUniformLocation(programId, "modelMatrix");
    }

    /**
     * Needs the program to be in use already. The matrices are sent untransposed in the order
     * projection, view, model.
     */
    public void setMatricesAndBindTexture(Matrix4 projection, Matrix4 view, Matrix4 model, int textureId) {

        //uniform
        glUniformMatrix4fv(projectionMatrixLocation, 1, false, projection.getValues(), 0);
        glUniformMatrix4fv(viewMatrixLocation, 1, false, view.getValues(), 0);
        glUniformMatrix4fv(modelMatrixLocation, 1, false, model.getValues(), 0);

        //bindTexture
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, textureId);
        glUniform1i(textureUnitLocation, 0);
    }

    /**
     * The one location callers can read, used to set up the texture-coordinate attribute pointer.
     */
    public int getTextureCoordLocation() {
        return textureCoordLocation;
    }
}
