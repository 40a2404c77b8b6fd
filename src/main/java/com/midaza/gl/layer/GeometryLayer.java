/*
 * Keeps a list of line overlays, circles and polylines, each tagged with an int id and a color,
 * and draws them as GL line strips with one shared flat-color program. Coordinates are converted
 * to local space once, when an item is added, into a buffer of two floats per vertex. Drawing
 * turns depth testing off, so these lines are never hidden behind depth-tested geometry. Ids need
 * not be unique, and removeById drops every item with a matching id.
 */
package com.midaza.gl.layer;

import android.opengl.GLES20;
import android.support.annotation.ColorInt;

import com.midaza.gl.GLContext;
import com.midaza.gl.buffer.VertexBuffer;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.shader.ColorProgram;
import com.midaza.gl.layer2.OpacityRenderer;
import com.midaza.gl.util.ColorUtils;
import com.midaza.gl.util.GeometryUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GeometryLayer extends AbstractOverlay {
    private List<GeometryItem> geometries = new ArrayList<>();
    /**
     * Created with the layer and shared by every item, which reaches it through its owner
     * reference. The fragment shader multiplies the color's alpha by u_Opacity.
     */
    private ColorProgram program = new ColorProgram("uniform mat4 viewMatrix;\n" +
            "uniform mat4 projectionMatrix;\n" +
            "uniform mat4 modelMatrix;\n" +
            "attribute vec4 a_Position;\n" +
            "void main()\n" +
            "{\n" +
            "    mat4 mvpMatrix = projectionMatrix*viewMatrix*modelMatrix;\n" +
            "    gl_Position = mvpMatrix*a_Position;\n" +
            "}", "precision mediump float;\n" +
            "uniform float u_Opacity;\n" +
            "uniform vec4 u_Color;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_FragColor = vec4(u_Color.x,u_Color.y,u_Color.z,u_Color.w*u_Opacity);\n" +
            "}");

    public GeometryLayer(GLContext context) {
        super(context, "GeometryLayer");
    }

    public void addCircle(int id, Coordinate center, double radius, float width, @ColorInt int color) {
        // Approximates the circle with GeometryUtils.createCircle, passing 64, and draws the
        // returned points as a line strip. The radius is in the same units as the center.
        com.vividsolutions.jts.geom.Coordinate[] coordinates = GeometryUtils.createCircle(64, center.x, center.y, radius);
        geometries.add(new PolylineItem(coordinates, color, width, this, id));
    }

    public void addPolyline(int id, Coordinate[] coordinates, float width, @ColorInt int color) {
        geometries.add(new PolylineItem(coordinates, color, width, this, id));
    }

    public boolean removeById(int id) {
        boolean result = false;
        Iterator<GeometryItem> iterator = geometries.iterator();
        while (iterator.hasNext()) {
            GeometryItem geometry = iterator.next();
            // Matches are disposed and removed through the iterator, which avoids
            // ConcurrentModificationException. Every item with the id is removed, and the result
            // is true if at least one was.
            if (geometry.id == id) {
                geometry.dispose();
                iterator.remove();
                result = true;
            }
        }
        return result;
    }

    @Override
    protected void onDraw(GLContext context) {
        context.disableDepthTest();
        program.use();
        program.setMatrices(context.getViewMatrix(), context.getCamera().getViewMatrix(), context.getProjectionMatrix());
        // Items draw in insertion order, so with depth testing off later items paint over earlier
        // ones.
        for (GeometryItem geometry : geometries) {
            geometry.draw(context);
        }
    }

    @Override
    public void release() {
        super.release();
        program.delete();
    }

    public boolean clearAll() {
        // True only if the list held at least one item before clearing.
        boolean result = false;
        Iterator<GeometryItem> iterator = geometries.iterator();
        while (iterator.hasNext()) {
            GeometryItem geometry = iterator.next();
            geometry.dispose();
            iterator.remove();
            result = true;
        }
        return result;
    }

    private static abstract class GeometryItem extends OpacityRenderer {
        protected int id;
        protected int color;
        protected GeometryLayer owner;

        public GeometryItem(GeometryLayer owner, int id, @ColorInt int color) {
            this.id = id;
            this.owner = owner;
            this.color = color;
        }

        /**
         * Empty hook that removeById and clearAll call before an item leaves the list.
         */
        public void dispose() {

        }
    }

    private static class PolylineItem extends GeometryItem {
        private VertexBuffer vertexBuffer;
        private final float width;

        public PolylineItem(Coordinate[] coordinates, @ColorInt int color, float width, GeometryLayer owner, int id) {
            super(owner, id, color);
            this.width = width;
            int size = coordinates.length;
            // Two floats per point, x then y, in local coordinates. GL fills the missing z and w
            // of the vec4 position attribute with 0 and 1.
            float[] vertices = new float[size * 2];
            int index = 0;
            for (Coordinate coordinate : coordinates) {
                vertices[index++] = (float) owner.getContext().toLocalX(coordinate.x);
                vertices[index++] = (float) owner.getContext().toLocalY(coordinate.y);
            }
            this.vertexBuffer = new VertexBuffer(vertices, size, null);
            // The color's alpha channel is kept as the opacity and later sent as the opacity
            // uniform.
            this.opacity = ColorUtils.alpha(color);
        }

        public PolylineItem(com.vividsolutions.jts.geom.Coordinate[] coordinates, @ColorInt int color, float width, GeometryLayer owner, int id) {
            super(owner, id, color);
            this.width = width;
            int size = coordinates.length;
            float[] vertices = new float[size * 2];
            int index = 0;
            for (com.vividsolutions.jts.geom.Coordinate coordinate : coordinates) {
                vertices[index++] = (float) owner.getContext().toLocalX(coordinate.x);
                vertices[index++] = (float) owner.getContext().toLocalY(coordinate.y);
            }
            this.vertexBuffer = new VertexBuffer(vertices, size, null);
            this.opacity = ColorUtils.alpha(color);
        }

        @Override
        public void draw(GLContext context) {
            // Binds this item's buffer to the shared position attribute, then sets color, opacity
            // and line width before drawing. These must be set per item because the program and
            // line width are shared by all items.
            vertexBuffer.setAttributePointer(0, owner.program.positionLocation, 2, 0);
            owner.program.setColor(color);
            owner.program.setOpacity(opacity);
            context.setLineWidth(width);
            GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, vertexBuffer.getComponentCount());
        }
    }
}
