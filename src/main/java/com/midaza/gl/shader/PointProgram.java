/*
 * Extends the matrix shader with a point-size uniform, a point/non-point flag uniform and a
 * per-vertex colour attribute. Both setters remember the last value sent and skip redundant GL
 * calls.
 */
package com.midaza.gl.shader;

import static android.opengl.GLES20.*;

import java.util.concurrent.atomic.AtomicBoolean;

public class PointProgram extends MatrixProgram {

    public final int colorAttributeLocation;
    // point
    protected final int pointSizeLocation;
    protected final int isPointLocation;
    /**
     * -1 marks that no size has been sent yet.
     */
    private float pointSize = -1;
    private AtomicBoolean pointFlag = new AtomicBoolean(false);

    public PointProgram(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
        pointSizeLocation = glGetUniformLocation(programId, "u_PointSize");
        isPointLocation = glGetUniformLocation(programId, "u_IsPoint");
        colorAttributeLocation = glGetAttribLocation(programId, "a_Color");
    }


    public void setPointSize(float size) {
        // Uniform values stay with the program object, so a repeated size is skipped. Example: 4,
        // then 4, then 6 sends 4 and 6 only; a first call with -1 is still sent.
        if (pointSize == -1 || pointSize != size) {
            pointSize = size;
            glUniform1f(pointSizeLocation, pointSize);
        }
    }

    public void setPoint(boolean point) {

        // The flag starts false. Because GL uniforms start at 0 after linking, an initial
        // setPoint(false) can be skipped safely.
        if (pointFlag.get() != point) {
            glUniform1f(isPointLocation, point ? 1 : 0);
            pointFlag.set(point);
        }
    }
}
