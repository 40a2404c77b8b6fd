package com.midaza.gl.layer;

import com.midaza.gl.GLContext;

/**
 * Base for map overlays. Subclasses supply onDraw; priority defaults to 5 and release does
 * nothing.
 */
public abstract class AbstractOverlay {
    protected GLContext context;
    protected String name;
    /**
     * Used as a z-depth offset by subclasses. It stays 0 when the two-argument constructor is
     * used.
     */
    protected float alpha;
    protected boolean visible = true;

    public AbstractOverlay(GLContext context, String name, float alpha) {
        this.context = context;
        this.name = name;
        this.alpha = alpha;
    }

    public AbstractOverlay(GLContext context, String name) {
        this.context = context;
        this.name = name;
    }

    public int getPriority() {
        return 5;
    }

    protected GLContext getContext() {
        return context;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    protected abstract void onDraw(GLContext context);

    public void draw(GLContext context) {
        onDraw(context);
    }

    public void release() { }
}
