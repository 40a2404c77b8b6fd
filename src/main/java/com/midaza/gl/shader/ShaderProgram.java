/*
 * Base of every shader wrapper: links the program and looks up the attribute and uniform locations
 * common to all shaders. Subclasses add their own lookups after this constructor has set
 * programId. Callers activate the program with use() before setting uniforms and release it with
 * delete().
 */
package com.midaza.gl.shader;

import static android.opengl.GLES20.*;

import com.midaza.gl.util.ShaderUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ShaderProgram {

        public final int positionLocation;
        public final int colorLocation;
        public final int normalLocation;

        public final int programId;
        public final int opacityLocation;
        //透明度
        private float opacity = 1.0f;
        private AtomicBoolean opacityInitialized = new AtomicBoolean(false);

        /**
         * Missing attributes or uniforms come back as -1; subclasses read these fields directly.
         */
        public ShaderProgram(String vertexShader, String fragmentShader) {
                programId = ShaderUtils.createProgram(vertexShader, fragmentShader);

                positionLocation = glGetAttribLocation(programId, "a_Position");
                colorLocation = glGetAttribLocation(programId, "a_Color");
                normalLocation = glGetAttribLocation(programId, "a_Normal");
                opacityLocation = glGetUniformLocation(programId, "u_Opacity");
        }

        /**
         * Must be called before any setter, because glUniform calls affect only the program
         * currently in use.
         */
        public void use() {
                glUseProgram(programId);
        }

        /**
         * GL never uses 0 as a program name, so nothing is deleted then.
         */
        public void delete() {
                if (programId != 0)
                        glDeleteProgram(programId);
        }

        public void setOpacity(float opacity) {
                // The first call always uploads, even for 1.0. The cached default of 1.0 does not
                // match GL's initial uniform value of 0, so skipping that first upload would leave
                // the shader at 0.
                if (this.opacityInitialized.compareAndSet(false, true)) {
                        glUniform1f(opacityLocation, opacity);
                        this.opacity = opacity;
                } else if (this.opacity != opacity) {
                        glUniform1f(opacityLocation, opacity);
                        this.opacity = opacity;
                }

        }

}
