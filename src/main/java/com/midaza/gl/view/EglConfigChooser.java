/*
 * Supplies the EGL config used when DeviceUtils does not select the default chooser. The attribute
 * list is key-value pairs closed by EGL_NONE. eglChooseConfig is asked for at most one matching
 * config, and null is returned when none matches.
 */
package com.midaza.gl.view;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks an RGB888 config for OpenGL ES 2 with a 16 bit depth buffer and 4x multisampling.
 */
class EglConfigChooser implements GLSurfaceView.EGLConfigChooser {

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] configSpec = {
                EGL10.EGL_LEVEL, 0,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RGB_BUFFER,
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                // 16 bit depth buffer, 4x multisampling
                EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_SAMPLE_BUFFERS, 1,
                EGL10.EGL_SAMPLES, 4,
                EGL10.EGL_NONE
        };
        // Length-one arrays suffice because only the first match is used; numConfigs[0] tells
        // whether it was filled.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        egl.eglChooseConfig(display, configSpec, configs, 1, numConfigs);

        return numConfigs[0] == 0 ? null : configs[0];
    }
}
