/*
 * Adds only a texture-coordinate attribute and a sampler uniform location to the base locations.
 * It has no matrix or binding helpers.
 */
package com.midaza.gl.shader;

import static android.opengl.GLES20.*;

public class TextureProgram extends ShaderProgram {

    public final int textureCoordinatesLocation;

    public final int textureUnitLocation;

    public TextureProgram(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);

        // Both are -1 if the linked shader does not use the name.
        textureCoordinatesLocation = glGetAttribLocation(programId, "a_TextureCoordinates");
        textureUnitLocation = glGetUniformLocation(programId, "u_TextureUnit");
    }

}
