/*
 * Adds one vec4 colour uniform, u_Color, to the matrix shader. setColor fills it from a packed
 * colour int that ColorUtils splits into four channels.
 */
package com.midaza.gl.shader;

import static android.opengl.GLES20.*;

import android.support.annotation.ColorInt;

import com.midaza.gl.util.ColorUtils;

public class ColorProgram extends MatrixProgram {

    private final int colorUniformLocation;

    public ColorProgram(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);

        colorUniformLocation = glGetUniformLocation(programId, "u_Color");
    }

    /**
     * GL uniform calls affect the program currently in use, so use() must come first. Channels are
     * sent in red, green, blue, alpha order.
     */
    public void setColor(@ColorInt int color) {
        glUniform4fv(colorUniformLocation, 1, new float[]{
                ColorUtils.red(color),
                ColorUtils.green(color),
                ColorUtils.blue(color),
                ColorUtils.alpha(color)
        }, 0);
    }

}
