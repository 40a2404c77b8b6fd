package com.midaza.gl.layer2;

import com.midaza.gl.GLContext;
import com.midaza.gl.render.GlBufferObject;
import com.midaza.gl.layer.AreaLayer;
import com.midaza.gl.shader.MatrixProgram;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class DeferredLayer extends GlBufferObject {
    protected MatrixProgram shaderProgram;
    /**
     * Load state: -1 not started, 0 building, anything else loaded; only the thread winning the
     * compare-and-set from -1 starts a load.
     */
    protected AtomicInteger loadState = new AtomicInteger(-1);
    protected AreaLayer.StyleKey renderStyle;
    protected AreaLayer owner;
    protected final float heightInUnits;

    public DeferredLayer(AreaLayer owner, AreaLayer.StyleKey renderStyle) {
        this.renderStyle = renderStyle;
        this.owner = owner;
        // Converts the style height into local units at the current scale; the small constant keeps
        // the result above zero when height is 0.
        heightInUnits = renderStyle.height / owner.getContext().getScale() + 0.0003F;
    }

    @Override
    public final void draw(GLContext ctx) {
        // The first draw only starts loading and draws nothing; drawLoaded runs only on later
        // frames once the state has moved past 0.
        if (loadState.compareAndSet(-1, 0)) {
            initBuffers();
        } else if (loadState.get() != 0) {
            drawLoaded(ctx);
        }
    }

    public void setShaderProgram(MatrixProgram shaderProgram) {
        this.shaderProgram = shaderProgram;
    }

    protected abstract void drawLoaded(GLContext ctx);

    protected abstract void initBuffers();
}
