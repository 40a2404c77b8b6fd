/*
 * Contract for objects updated on demand, plus NO_OP, a shared instance whose update does nothing.
 */
package com.midaza.gl.render.update;

/**
 * * Updatable contract
 */

public interface Refreshable {
    public void update();

    public static final Refreshable NO_OP = new Refreshable() {
        @Override
        public void update() {
            // NOP
        }
    };
}
