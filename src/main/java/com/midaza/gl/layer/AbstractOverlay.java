/*
 * Base for named overlay layers: draw forwards to the subclass's onDraw only while the visible
 * flag is set, so setVisible(false) skips drawing without touching GL state. Every overlay reports
 * the fixed priority 5 and releases nothing unless a subclass overrides release. The GL context
 * given at construction stays available through getContext.
 */
package com.midaza.gl.layer;

import com.midaza.gl.GLContext;
import com.midaza.gl.render.NamedLayer;

public abstract class AbstractOverlay implements NamedLayer {

    protected boolean visible = true;
    protected float layerDepth = 0f;
    protected final GLContext context;
    protected final String name;

    public AbstractOverlay(GLContext context, String name) {
        this.context = context;
        this.name = name;
    }

    public AbstractOverlay(GLContext context, String name, float layerDepth) {
        this.name = name;
        this.context = context;
        this.layerDepth = layerDepth;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void draw(GLContext context) {
        if (visible) {
            this.onDraw(context);
        }
    }

    protected abstract void onDraw(GLContext context);

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public void release() {
        // NOP
    }

    public GLContext getContext() {
        return context;
    }

    @Override
    public int getPriority() {
        return 5;
    }
}
