/*
 * Places loaded 3D models on the map and draws them with a per-vertex lighting shader. addModel
 * loads on the task dispatcher and builds a placement matrix from the option. It then posts to the
 * GL thread to append a PolygonRenderer, so the models list is only appended to there. onDraw
 * binds the program and lighting once per frame and draws every model. release hides the layer,
 * frees the models and cancels pending load tasks by their tag.
 */
package com.midaza.gl.layer;

import com.midaza.gl.GLContext;
import com.midaza.gl.matrix.Matrix4;
import com.midaza.gl.option.ModelRenderOption;
import com.midaza.gl.plugin.IModelLoader;
import com.midaza.gl.render.geometry.ShapeContainer;
import com.midaza.gl.shader.LightingProgram;
import com.midaza.gl.layer2.PolygonRenderer;
import com.midaza.gl.task.Task;

import java.util.ArrayList;

public class ModelLayer extends AbstractOverlay {
    /**
     * Assigned once in the constructor and used in onDraw for all models.
     */
    public LightingProgram program;
    /**
     * Loads the models that addModel places on the map.
     */
    private IModelLoader loader;
    private ArrayList<PolygonRenderer> models = new ArrayList<>();

    public ModelLayer(GLContext context, IModelLoader loader) {
        super(context, "modelLayer");
        this.loader = loader;
        // The vertex shader computes ambient, diffuse and half-vector specular terms from
        // u_lightPos and u_EyePos. It uses fixed light colors (ambient 0.15, diffuse 1.0, specular
        // 0.4) and a shininess of 50. The fragment shader multiplies those terms by the texture
        // color or by u_Color.
        this.program = new LightingProgram("uniform mat4 viewMatrix;\n" +
                "uniform mat4 projectionMatrix;\n" +
                "uniform mat4 modelMatrix;\n" +
                "uniform vec3 u_lightPos;\n" +
                "uniform vec3 u_EyePos;\n" +
                "attribute vec3 a_Position;\n" +
                "attribute vec3 a_Normal;\n" +
                "attribute vec2 a_TextureCoordinates;\n" +
                "varying vec4 ambient;\n" +
                "varying vec4 diffuse;\n" +
                "varying vec4 specular;\n" +
                "varying vec2 v_TextureCoordinates;\n" +
                "void pointLight(                \n" +
                "  in vec3 normal,               \n" +
                "  inout vec4 ambient,           \n" +
                "  inout vec4 diffuse,           \n" +
                "  inout vec4 specular,          \n" +
                "  in vec3 lightLocation,        \n" +
                "  in vec4 lightAmbient,         \n" +
                "  in vec4 lightDiffuse,         \n" +
                "  in vec4 lightSpecular)\n" +
                "  {\n" +
                "  ambient=lightAmbient;         \n" +
                "  vec3 normalTarget=a_Position+normal;  \n" +
                "  vec3 newNormal=(modelMatrix*vec4(normalTarget,1)).xyz-(modelMatrix*vec4(a_Position,1)).xyz;\n" +
                "  newNormal=normalize(newNormal);\n" +
                "  vec3 eye= normalize(u_EyePos-(modelMatrix*vec4(a_Position,1)).xyz);\n" +
                "  vec3 vp= normalize(lightLocation-(modelMatrix*vec4(a_Position,1)).xyz);\n" +
                "  eye=normalize(eye);\n" +
                "  vec3 halfVector=normalize(vp+eye);\n" +
                "  float shininess=50.0;            \n" +
                "  float nDotViewPosition=max(0.0,dot(newNormal,vp));\n" +
                "  diffuse=lightDiffuse*nDotViewPosition;                \n" +
                "  float nDotViewHalfVector=dot(newNormal,halfVector);   \n" +
                "  float powerFactor=max(0.0,pow(nDotViewHalfVector,shininess));   \n" +
                "  specular=lightSpecular*powerFactor;\n" +
                "}\n" +
                "void main()\n" +
                "{\n" +
                "   gl_Position = projectionMatrix*viewMatrix*modelMatrix*vec4(a_Position,1);\n" +
                "   vec4 ambientTemp, diffuseTemp, specularTemp;\n" +
                "   pointLight(normalize(a_Normal),ambientTemp,diffuseTemp,specularTemp,u_lightPos,\n" +
                "                vec4(0.15,0.15,0.15,1.0),\n" +
                "                vec4(1.0,1.0,1.0,1.0),\n" +
                "                vec4(0.4,0.4,0.4,1.0)\n" +
                "             );\n" +
                "   ambient=ambientTemp;\n" +
                "   diffuse=diffuseTemp;\n" +
                "   specular=specularTemp;\n" +
                "   v_TextureCoordinates = a_TextureCoordinates;\n" +
                "}", "precision mediump float;\n\n" +
                "uniform sampler2D u_TextureUnit;\n" +
                "uniform bool u_enableTexture;\n" +
                "uniform vec3 u_Color;\n\n" +
                "varying vec4 ambient;\n" +
                "varying vec4 diffuse;\n" +
                "varying vec4 specular;\n" +
                "varying vec2 v_TextureCoordinates;\n\n" +
                "void main()\n" +
                "{\n" +
                "    vec4 finalColor;\n" +
                "    if(u_enableTexture){\n" +
                "        finalColor=texture2D(u_TextureUnit, v_TextureCoordinates);\n" +
                "    }else{\n" +
                "        finalColor = vec4(u_Color,1.0);\n" +
                "    }\n" +
                "    gl_FragColor = finalColor*ambient+finalColor*specular+finalColor*diffuse;\n" +
                "}");
    }

    /**
     * Loads the model off the GL thread in a task tagged "tag_model_task", then adds it on the GL
     * thread, placed at the option's center, turned by its rotations (degrees) and scaled by its
     * factor from map units. Returns false for an invalid option.
     */
    public boolean addModel(final IModelLoader.FileType fileType, final String path, final String fileName,
                            final ModelRenderOption option) {
        // A rejected option returns false with nothing submitted. Past this check the method
        // returns true even if loading later fails.
        if (option == null || !option.validate()) {
            return false;
        }
        getContext().getTaskDispatcher().submit(new Task<Object>() {
            @Override
            public Object getTag() {
                return "tag_model_task";
            }

            @Override
            public void process(Object param) {
                // Runs on the dispatcher's thread. A null shape ends the task quietly, so the
                // caller gets no signal beyond the earlier true.
                final ShapeContainer shape = loader.loadModel(fileType, path, fileName, true);
                if (shape == null) {
                    return;
                }
                // Example: a scale factor of 2 with a context scale of 0.5 gives 4, applied
                // equally to all three axes.
                float scale = option.getScaleFactor() / getContext().getScale();
                // Only the center's x and y are used, with z at 0. The rotations about x, y and z
                // and the scale follow in a fixed order, and because these transforms don't
                // commute, reordering them changes where and how the model appears.
                final Matrix4 matrix = new Matrix4()
                        .translate((float) getContext().toLocalX(option.getCenter().x),
                                (float) getContext().toLocalY(option.getCenter().y), 0)
                        .rotate(option.getRotateX(), 1, 0, 0)
                        .rotate(option.getRotateY(), 0, 1, 0)
                        .rotate(option.getRotateZ(), 0, 0, 1)
                        .scale(scale, scale, scale);
                // The renderer is built and appended on the GL thread, then a refresh is requested
                // so the new model gets drawn.
                getContext().runOnGlThread(new Runnable() {
                    @Override
                    public void run() {
                        models.add(new PolygonRenderer(ModelLayer.this, shape, matrix));
                        getContext().refresh();
                    }
                });
            }
        }, null);
        return true;
    }

    @Override
    protected void onDraw(GLContext context) {
        // With no models nothing is bound, and depth testing is left as it was.
        if (models.size() == 0) {
            return;
        }
        context.enableDepthTest();
        program.use();
        program.setProjectionAndView(context.getViewMatrix(), context.getCamera().getViewMatrix());
        // Lighting comes from the camera's render style. It is set after program.use, so the
        // uniforms apply to this program.
        program.setLighting(context, context.getCamera().getRenderStyle());
        for (PolygonRenderer model : models) {
            model.draw(context);
        }
    }

    @Override
    public void release() {
        super.release();
        // The layer is hidden first, then each model is released and the list cleared. Cancelling
        // by "tag_model_task" targets load tasks submitted through addModel.
        setVisible(false);
        for (PolygonRenderer model : models) {
            model.release();
        }
        models.clear();
        getContext().getTaskDispatcher().cancelTagged("tag_model_task");
    }

    @Override
    public int getPriority() {
        // Fixed priority value. AreaLayer returns 4, and FeatureLayer returns 1 or 2 for its named
        // layers.
        return 6;
    }
}
