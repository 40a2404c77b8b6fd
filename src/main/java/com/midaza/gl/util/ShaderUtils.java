package com.midaza.gl.util;

import android.annotation.SuppressLint;

import static android.opengl.GLES20.*;

@SuppressWarnings("unused")
public final class ShaderUtils {

    /**
     * Helper function to link a program.
     *
     * @param vertexShaderId   vertex shader handler
     * @param fragmentShaderId fragment shader handler
     * @return A handler to OpenGL program object.
     */
    public static int linkProgram(int vertexShaderId, int fragmentShaderId) {
        // Must run on a thread with a current GL context; otherwise this returns 0.
        final int programHandle = glCreateProgram();

        if (programHandle == 0) {
            Logger.error("Could not create new program.");
        } else {
            // Bind the vertex shader to the program object.
            glAttachShader(programHandle, vertexShaderId);

            // Bind the fragment shader to the program object.
            glAttachShader(programHandle, fragmentShaderId);

            // Link the two shaders together into a program.
            glLinkProgram(programHandle);

            // Get the link status.
            final int[] linkStatus = new int[1];
            glGetProgramiv(programHandle, GL_LINK_STATUS, linkStatus, 0);

            // If the link failed, delete the program and the shaders.
            if (linkStatus[0] == 0) {
                glDeleteProgram(programHandle);
                glDeleteShader(vertexShaderId);
                glDeleteShader(fragmentShaderId);
                return 0;
            }

            // The shaders are deleted after a successful link. They stay attached until the
            // program is deleted, so the ids must not be reused.
            glDeleteShader(vertexShaderId);
            glDeleteShader(fragmentShaderId);
        }

        return programHandle;
    }

    /**
     * Helper function to compile a shader.
     *
     * @param shaderType   The shader type.
     * @param shaderSource The shader source code.
     * @return An OpenGL handle to the shader.
     */
    @SuppressLint("DefaultLocale")
    private static int compileShader(int shaderType, String shaderSource) {
        final int shaderHandle = glCreateShader(shaderType);

        // Execution continues after a 0 handle, so the GL calls below run on handle 0.
        if (shaderHandle == 0) {
            Logger.error("ShaderHelper", "Could not create new Shader.");
        }

        // Pass in the shader source.
        glShaderSource(shaderHandle, shaderSource);

        // Compile the shader.
        glCompileShader(shaderHandle);

        // Get the compilation status.
        final int[] compileStatus = new int[1];
        glGetShaderiv(shaderHandle, GL_COMPILE_STATUS, compileStatus, 0);

        // If the compilation failed, delete the shader.
        if (compileStatus[0] == 0) {
            glDeleteShader(shaderHandle);
            Logger.error("ShaderHelper", "Compile shader failed.");
            return 0;
        }

        return shaderHandle;
    }

    /**
     * Helper function which compiles a vertex shader.
     *
     * @param shaderCode The vertex shader code.
     * @return An OpenGL handle to the shader.
     */
    public static int compileVertexShader(String shaderCode) {
        return compileShader(GL_VERTEX_SHADER, shaderCode);
    }

    /**
     * Helper function which compiles a fragment shader.
     *
     * @param shaderCode The fragment shader code.
     * @return An OpenGL handle to the shader.
     */
    public static int compileFragmentShader(String shaderCode) {
        return compileShader(GL_FRAGMENT_SHADER, shaderCode);
    }

    /**
     * Helper function to compile and link a program.
     *
     * @param vertexShaderSource   vertex shader source
     * @param fragmentShaderSource fragment shader source
     * @return A handler to OpenGL program object.
     */
    public static int createProgram(String vertexShaderSource, String fragmentShaderSource) {
        // A 0 from either compile is still passed to linkProgram, which then fails and returns 0.
        int vertexId = compileVertexShader(vertexShaderSource);
        int fragmentId = compileFragmentShader(fragmentShaderSource);

        return linkProgram(vertexId, fragmentId);
    }
}
