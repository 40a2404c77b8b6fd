/*
 * Builds textured GL geometry for route lines on the map and draws it through one shared texture
 * shader. addLine resolves a navigation style, then loads or reuses the style's image as a
 * texture. It hands the feature to addSegments, which records it and, according to joinStyle, cuts
 * the merged line into per-segment quads plus join pieces: flat filler triangles for TRIANGLE or
 * arc fans for ROUND. Every piece becomes a RenderItem tagged with its feature id, whose
 * six-float-per-vertex buffer is shifted by the context origin and divided by its scale at build
 * time. onDraw replays renderItems in insertion order, and removeLine and clear drop pieces by id
 * or all at once.
 */
package com.midaza.gl.layer;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.midaza.gl.GLContext;
import com.midaza.gl.MapEngine;
import com.midaza.gl.buffer.VertexBuffer;
import com.midaza.gl.shader.MatrixTextureProgram;
import com.midaza.gl.matrix.Matrix4;
import com.midaza.gl.matrix.vector.Vector2;
import com.midaza.gl.matrix.vector.Vector4;
import com.midaza.gl.style2.StyleData.NavigationStyle;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.util.BitmapLoader;
import com.midaza.gl.util.Logger;
import com.midaza.gl.util.StringUtils;
import com.midaza.gl.util.TextureUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.operation.linemerge.LineMerger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class NavigationLineLayer extends AbstractOverlay {

    /**
     * Textures keyed by the style's image name, so features that share an image reuse one GL
     * texture and its pixel size; the segment builders need that size for the width-to-height
     * ratio.
     */
    private final HashMap<String, ImageTexture> textureCache = new HashMap<>();
    /**
     * Byte stride between vertices: six 4-byte floats (x, y, z, w, u, v), the layout that every
     * vertex array built in this layer fills.
     */
    private int vertexStride = 24;

    /**
     * Holds every quad, join triangle and arc fan in build order; onDraw draws them in this order
     * and removeLine filters them by feature id.
     */
    private ArrayList<LineDrawable> renderItems = new ArrayList<>();
    /**
     * Chooses the builder in addSegments; any value other than TRIANGLE takes the round path.
     */
    private JoinStyle joinStyle = JoinStyle.ROUND;
    /**
     * Features added through addSegments, kept beside the render items and pruned in removeLine
     * and clear.
     */
    private FeatureCollection features = new FeatureCollection();

    /**
     * One program shared by all items: the vertex shader multiplies the position by the three
     * matrices set in onDraw and passes the texture coordinate through, and the fragment shader
     * outputs the sampled texel unchanged, so the line's look comes only from the image.
     */
    private MatrixTextureProgram shaderProgram = new MatrixTextureProgram(
            "uniform mat4 viewMatrix;\n" +
                    "uniform mat4 projectionMatrix;\n" +
                    "uniform mat4 modelMatrix;\n" +
                    "attribute vec4 a_Position;\n" +
                    "attribute vec2 a_TextureCoor;\n" +
                    "attribute vec3 a_Color;\n" +
                    "varying vec2 v_TextureCoor;\n" +
                    "void main()\n" +
                    "{\n" +
                    "    v_TextureCoor = a_TextureCoor;\n" +
                    "    gl_Position = projectionMatrix*viewMatrix*modelMatrix*a_Position;\n" +
                    "}\n",
            "precision mediump float; \n" +
                    "uniform sampler2D u_TextureUnit;\n" +
                    "varying vec4 v_Color;\n" +
                    "varying vec2 v_TextureCoor;\n" +
                    "void main()\n" +
                    "{\n" +
                    "     gl_FragColor = texture2D(u_TextureUnit, v_TextureCoor);\n" +
                    "}");

    /**
     * Pairs a GL texture name with its source bitmap size in pixels; width divided by height gives
     * the aspect ratio used to stretch texture coordinates along a segment.
     */
    private static class ImageTexture {
        public int textureId;
        public int width;
        public int height;

        public ImageTexture(int textureId, int width, int height) {
            this.textureId = textureId;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * What renderItems holds: something that can be drawn, released and matched to the feature it
     * was built from.
     */
    private interface LineDrawable {
        void draw();

        void release();

        String getFeatureId();
    }

    /**
     * Base for the anonymous items built below: the constructor wraps the vertex array in a
     * VertexBuffer with the given vertex count, and each subclass only supplies draw().
     */
    private abstract static class RenderItem implements LineDrawable {
        protected VertexBuffer vertexBuffer;
        protected int textureId;
        protected String featureId;

        protected RenderItem(int textureId, String featureId, float[] array, int vertCount, float[] extensionData) {
            vertexBuffer = new VertexBuffer(array, vertCount, extensionData);
            this.featureId = featureId;
            this.textureId = textureId;
        }

        @Override
        public void release() {
        }

        @Override
        public String getFeatureId() {
            return featureId;
        }
    }

    public NavigationLineLayer(GLContext context, String name) {
        super(context, name);
    }

    /**
     * Returns the unit offset for the segment from left to right: Vector2.perpendicular of the
     * coordinate delta, normalized. Callers scale it by half the width and add or subtract it to
     * reach the two edges of the strip.
     */
    private Vector2 directionOf(Coordinate coorLeft, Coordinate coorRight) {
        Vector2 vAB = Vector2.perpendicular(new Vector2((float) (coorRight.x - coorLeft.x), (float) (coorRight.y - coorLeft.y)));
        // 归一化向量
        return Vector2.normalize(vAB);
    }

    /**
     * Builds the TRIANGLE join style: one four-vertex strip per segment and, at each inner point,
     * a filler triangle closing the gap on the outer side. The end edge of a segment and the start
     * edge of the next are pinned to a corner vertex found by intersecting the two segments'
     * rectangles. preTurnDirect and preCoor carry that corner into the next iteration, and texture
     * u grows with segment length so the image keeps its aspect ratio.
     */
    private void addTriangleSegments(Feature feature, ImageTexture imageTexture, float width, float zvalue) {
        // Image width over height, e.g. 64×32 gives 2; the cast comes first so the integer fields
        // are not divided with truncation.
        final float textureRatio = (float) imageTexture.width / imageTexture.height;
        final int textureId = imageTexture.textureId;

        // Origin and scale are read once and baked into every vertex, so the vertex arrays keep
        // the values from build time.
        final double ox = context.getOriginX();
        final double oy = context.getOriginY();
        final float scale = context.getScale();

        final String featureId = feature.getId();

        // The geometry must be a LineString or the cast throws; it is passed through LineMerger
        // and only the first merged line is used from then on.
        LineString lineString = (LineString) feature.getGeometry();
        LineMerger lineMerger = new LineMerger();
        lineMerger.add(lineString);
        LineString entireLine = (LineString) ((ArrayList) lineMerger.getMergedLineStrings()).get(0);
        Coordinate[] entireLineCoordinates = entireLine.getCoordinates();

        // A line with N coordinates gives N - 1 segments; each iteration handles one segment plus
        // the join after it, and fewer than two coordinates give no iterations.
        final int segmentCount = entireLineCoordinates.length - 1;

        // 上一个拐角的方向与拐角顶点
        int preTurnDirect = 0;
        Coordinate preCoor = null;

        for (int index = 0; index < segmentCount; index++) {
            final Coordinate coorLeft = entireLineCoordinates[index];
            final Coordinate coorRight = entireLineCoordinates[index + 1];

            // null marks the last segment, which has no join after it and ends on a square edge at
            // coorRight.
            final Coordinate nextRight = (index == segmentCount - 1) ? null
                    : entireLineCoordinates[index + 2];

            // Full centre-line length of this segment, used for the u extent and, in the offset
            // ratios, reduced by the part the corner takes away.
            double length = coorRight.distance(coorLeft);
            // u at the far end of a full segment: ratio × length / width × 0.5. E.g. ratio 2,
            // width 10 and length 100 give 2 / 0.1 × 0.5 = 10, so u runs 0 to 10 along the strip
            // while v runs 0 to 1 across it.
            final float textureAspectRatio = (float) (textureRatio / (width / length)) * 0.5f;

            Vector2 normVecCurrent = directionOf(coorLeft, coorRight);

            // Half-width offset; in the arrays below the + side gets texture v = 1 and the - side
            // v = 0.
            final double dx = (width / 2.0f) * normVecCurrent.getX();
            final double dy = (width / 2.0f) * normVecCurrent.getY();

            final Coordinate leftRight = new Coordinate(coorRight.x + dx, coorRight.y + dy); // (length, width)
            final Coordinate rightRight = new Coordinate(coorRight.x - dx, coorRight.y - dy); // (length, 0)

            // Rectangle covering this segment at full width, which is intersected later with the
            // next segment's rectangle to locate the corner point.
            Polygon boundary = MapEngine.GEOMETRY_FACTORY.createPolygon(new Coordinate[]{
                    new Coordinate(coorLeft.x - dx, coorLeft.y - dy),   // (0, 0)
                    new Coordinate(coorLeft.x + dx, coorLeft.y + dy),   // (0, width)
                    leftRight,                                          // (length, width)
                    rightRight,                                         // (length, 0)
                    new Coordinate(coorLeft.x - dx, coorLeft.y - dy)    // (0, 0)
            });

            // Per-join results: coor is the corner the strip ends on, turnDirect the side of the
            // turn, and dxNext/dyNext the next segment's half-width offset. All four keep these
            // defaults on the last segment.
            Coordinate coor = null;
            int turnDirect = 0;
            double dxNext = 0;
            double dyNext = 0;

            // 绘制拐角线段
            if (nextRight != null) {
                // Offset direction of the following segment, built the same way as normVecCurrent.
                final Vector2 normVecNext = directionOf(coorRight, nextRight);

                // Signed turn from this segment to the next, wrapped into -180..180: bearings 350
                // then 10 give -340, which is corrected to +20, so turnDirect becomes 1. A
                // difference of exactly 0, or a negative one, gives 0.
                double turnDegree = (normVecNext.getBearing() - normVecCurrent.getBearing());
                if (turnDegree > 180) {
                    turnDegree -= 360;
                } else if (turnDegree < -180) {
                    turnDegree += 360;
                }
                // 估计拐角模式
                turnDirect = turnDegree > 0 ? 1 : 0;

                // 拐角线段
                dxNext = (width / 2.0f) * normVecNext.getX();
                dyNext = (width / 2.0f) * normVecNext.getY();

                // Start edge of the next segment at the shared point, mirroring leftRight and
                // rightRight but with the next segment's offset.
                final Coordinate leftMiddle = new Coordinate(coorRight.x - dxNext, coorRight.y - dyNext);
                final Coordinate rightMiddle = new Coordinate(coorRight.x + dxNext, coorRight.y + dyNext);

                Polygon area = MapEngine.GEOMETRY_FACTORY.createPolygon(new Coordinate[]{
                        leftMiddle,
                        rightMiddle,
                        new Coordinate(nextRight.x + dxNext, nextRight.y + dyNext),
                        new Coordinate(nextRight.x - dxNext, nextRight.y - dyNext),
                        leftMiddle
                });

                // Overlap of this segment's rectangle with the next one's; vertices of the overlap
                // that are not one of the four known edge points are where their edges cross near
                // the joint.
                Geometry g = area.intersection(boundary);
                Coordinate[] addCoordinates = g.getCoordinates();

                ArrayList<Coordinate> weedOutCoors = new ArrayList<>();
                weedOutCoors.add(leftRight);
                weedOutCoors.add(rightRight);
                weedOutCoors.add(leftMiddle);
                weedOutCoors.add(rightMiddle);

                // The length - 1 bound skips the repeated closing point of the ring. If several
                // vertices qualify, the last one found becomes coor; a straight joint has none, and
                // the end stays on its own edge at coorRight.
                coor = turnDirect != 0 ? leftRight : rightRight;
                for (int i = 0; i < addCoordinates.length - 1; i++) {
                    Coordinate addCoor = addCoordinates[i];
                    if (addCoor.equals(leftRight)) {
                        weedOutCoors.remove(leftRight);
                    } else if (addCoor.equals(rightRight)) {
                        weedOutCoors.remove(rightRight);
                    } else if (addCoor.equals(leftMiddle)) {
                        weedOutCoors.remove(leftMiddle);
                    } else if (addCoor.equals(rightMiddle)) {
                        weedOutCoors.remove(rightMiddle);
                    } else if (!coorRight.equals(addCoor)) {
                        weedOutCoors.add(addCoor);
                        coor = addCoor;
                    }
                }
            }

            // Four vertices of six floats for a triangle strip: the start pair (- side, + side)
            // and then the end pair, each stored as x, y, z, w = 1, u, v.
            final float[] array = new float[24];

            // preCoor stays null until the first join is built, so the first segment starts square
            // across coorLeft with u = 0.
            if (preCoor == null) {
                // 第一条线段，起点不存在拐角
                array[0] = (float) (coorLeft.x - dx - ox) / scale;
                array[1] = (float) (coorLeft.y - dy - oy) / scale;
                array[2] = zvalue;
                array[3] = 1f;
                array[4] = 0;
                array[5] = 0;

                array[6] = (float) (coorLeft.x + dx - ox) / scale;
                array[7] = (float) (coorLeft.y + dy - oy) / scale;
                array[8] = zvalue;
                array[9] = 1f;
                array[10] = 0;
                array[11] = 1f;
            } else {
                // 起点接在上一个拐角之后，纹理坐标扣除拐角占用的长度
                float offsetRatio = (float) (textureRatio / (width / (length - (preTurnDirect != 0
                        ? new Vector2((float) (coorLeft.x + dx - preCoor.x),
                        (float) (coorLeft.y + dy - preCoor.y)).length()
                        : new Vector2((float) (coorLeft.x - dx - preCoor.x),
                        (float) (coorLeft.y - dy - preCoor.y)).length())))) * 0.5f;

                // After a positive previous turn the + side start vertex becomes preCoor, and
                // otherwise the - side one does. That vertex takes u = textureAspectRatio -
                // offsetRatio, where offsetRatio applies the same formula to length minus the
                // distance from the replaced edge point to preCoor.
                if (preTurnDirect != 0) {
                    array[0] = (float) (coorLeft.x - dx - ox) / scale;
                    array[1] = (float) (coorLeft.y - dy - oy) / scale;
                    array[2] = zvalue;
                    array[3] = 1f;
                    array[4] = 0;
                    array[5] = 0;

                    array[6] = (float) (preCoor.x - ox) / scale;
                    array[7] = (float) (preCoor.y - oy) / scale;
                    array[8] = zvalue;
                    array[9] = 1f;
                    array[10] = textureAspectRatio - offsetRatio;
                    array[11] = 1f;
                } else {
                    array[0] = (float) (preCoor.x - ox) / scale;
                    array[1] = (float) (preCoor.y - oy) / scale;
                    array[2] = zvalue;
                    array[3] = 1f;
                    array[4] = textureAspectRatio - offsetRatio;
                    array[5] = 0;

                    array[6] = (float) (coorLeft.x + dx - ox) / scale;
                    array[7] = (float) (coorLeft.y + dy - oy) / scale;
                    array[8] = zvalue;
                    array[9] = 1f;
                    array[10] = 0;
                    array[11] = 1f;
                }
            }

            // With a join ahead, the end vertex on the + side (positive turn) or the - side moves
            // to the corner coor and gets u = curOffsetRatio. That value is computed like
            // offsetRatio from the replaced edge point at coorRight to coor, and the other end
            // vertex keeps the full u.
            if (nextRight != null) {
                float curOffsetRatio = (float) (textureRatio / (width / (length - (turnDirect != 0
                        ? new Vector2((float) (coorRight.x + dx - coor.x),
                        (float) (coorRight.y + dy - coor.y)).length()
                        : new Vector2((float) (coorRight.x - dx - coor.x),
                        (float) (coorRight.y - dy - coor.y)).length())))) * 0.5f;

                if (turnDirect != 0) {
                    array[12] = (float) (coorRight.x - dx - ox) / scale;
                    array[13] = (float) (coorRight.y - dy - oy) / scale;
                    array[14] = zvalue;
                    array[15] = 1f;
                    array[16] = textureAspectRatio;
                    array[17] = 0;

                    array[18] = (float) (coor.x - ox) / scale;
                    array[19] = (float) (coor.y - oy) / scale;
                    array[20] = zvalue;
                    array[21] = 1f;
                    array[22] = curOffsetRatio;
                    array[23] = 1f;
                } else {
                    array[12] = (float) (coor.x - ox) / scale;
                    array[13] = (float) (coor.y - oy) / scale;
                    array[14] = zvalue;
                    array[15] = 1f;
                    array[16] = curOffsetRatio;
                    array[17] = 0;

                    array[18] = (float) (coorRight.x + dx - ox) / scale;
                    array[19] = (float) (coorRight.y + dy - oy) / scale;
                    array[20] = zvalue;
                    array[21] = 1f;
                    array[22] = textureAspectRatio;
                    array[23] = 1f;
                }
            } else {
                // 最后一条线段，终点不存在拐角
                array[12] = (float) (coorRight.x - dx - ox) / scale;
                array[13] = (float) (coorRight.y - dy - oy) / scale;
                array[14] = zvalue;
                array[15] = 1f;
                array[16] = textureAspectRatio;
                array[17] = 0;

                array[18] = (float) (coorRight.x + dx - ox) / scale;
                array[19] = (float) (coorRight.y + dy - oy) / scale;
                array[20] = zvalue;
                array[21] = 1f;
                array[22] = textureAspectRatio;
                array[23] = 1f;
            }

            // Each segment becomes its own item, drawn as a 4-vertex triangle strip; positions are
            // read from component 0 and texture coordinates from component 4 of each vertex.
            this.renderItems.add(new RenderItem(textureId, featureId, array, 4 /* each line use 4 vertices to render */,
                    null) {

                @Override
                public void draw() {
                    // The texture is bound per item because items from different features may use
                    // different images.
                    shaderProgram.bindTexture(textureId);
                    vertexBuffer.setAttributePointer(0, shaderProgram.positionLocation,
                            4 /* One vertex has 4 data to store（x, y, z, w） */, vertexStride);
                    vertexBuffer.setAttributePointer(4, shaderProgram.textureCoordLocation,
                            2 /* One texture coords has 2 data to store（x, y) */, vertexStride);
                    // each line use 4 vertices to render
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexBuffer.getComponentCount());
                }
            });

            // add triangle layer to joint two line segment
            if (nextRight != null) {
                // Fills the gap on the outer side of the turn with a triangle meeting at the
                // corner. For a positive turn it runs from this segment's - side point at
                // coorRight to the next segment's - side start; otherwise it uses the + side
                // points.
                addJoinTriangle(feature, imageTexture, zvalue, coor,
                        turnDirect != 0 ? new Coordinate(coorRight.x - dx, coorRight.y - dy)
                                : new Coordinate(coorRight.x + dxNext, coorRight.y + dyNext),
                        turnDirect != 0 ? new Coordinate(coorRight.x - dxNext, coorRight.y - dyNext)
                                : new Coordinate(coorRight.x + dx, coorRight.y + dy));

                // Carries the corner into the next segment's start edge; the last segment leaves
                // them unchanged because nothing follows it.
                preTurnDirect = turnDirect;
                preCoor = coor;
            }
        }
    }

    /**
     * Builds one flat triangle from start, corner and end. Every vertex has u = 0 and only the
     * corner has v = 1, so the image's first column is stretched from v = 0 at the outer points to
     * v = 1 at the corner.
     */
    private void addJoinTriangle(Feature feature, ImageTexture imageTexture, float zvalue, Coordinate corner,
                                 Coordinate start, Coordinate end) {
        final int textureId = imageTexture.textureId;

        final double ox = context.getOriginX();
        final double oy = context.getOriginY();
        final float scale = context.getScale();

        final String featureId = feature.getId();

        final float[] array = new float[]{
                (float) (start.x - ox) / scale,
                (float) (start.y - oy) / scale,
                zvalue,
                1.0f,
                0.0f,
                0.0f,

                (float) (corner.x - ox) / scale,
                (float) (corner.y - oy) / scale,
                zvalue,
                1.0f,
                0.0f,
                1,

                (float) (end.x - ox) / scale,
                (float) (end.y - oy) / scale,
                zvalue,
                1.0f,
                0.0f,
                0.0f
        };

        renderItems.add(new RenderItem(textureId, featureId, array, 3 /* Count vertices of each triangle */,
                null) {

            @Override
            public void draw() {

                shaderProgram.bindTexture(textureId);
                vertexBuffer.setAttributePointer(0, shaderProgram.positionLocation,
                        4 /* One vertex has 4 data to store（x, y, z, w） */, vertexStride);
                vertexBuffer.setAttributePointer(4, shaderProgram.textureCoordLocation,
                        2 /* One texture coords has 2 data to store（x, y） */, vertexStride);

                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexBuffer.getComponentCount());
            }
        });
    }

    /**
     * Builds a triangle fan around center for the ROUND style: center, start, one point per whole
     * unit of the angle between start and end, then end. Intermediate points are centerToStart
     * rotated about z by -1, -2, ... when turnDirect is true, and by +1, +2, ... when it is false.
     */
    private void addArcSegments(Feature feature, ImageTexture imageTexture, float zvalue, boolean turnDirect,
                                Coordinate center, Coordinate start, Coordinate end) {
        final int textureId = imageTexture.textureId;

        final double ox = context.getOriginX();
        final double oy = context.getOriginY();
        final float scale = context.getScale();

        final String featureId = feature.getId();

        // 图片的圆心就是线段的连接点
        Vector2 centerToStart = new Vector2((float) (start.x - center.x), (float) (start.y - center.y));
        Vector2 centerToEnd = new Vector2((float) (end.x - center.x), (float) (end.y - center.y));
        double angle = Vector2.angleDegrees(centerToStart, centerToEnd);

        // Logs the angle of every corner through the error channel each time an arc is built.
        Logger.error("拐角角度是 :" + angle);

        // 每步骤的旋转角度
        final float step = -1f;
        // Truncates to whole units: an angle of 30.7 gives 30 intermediates, so the array holds
        // center, start, 30 intermediates and end, which is 33 vertices or 198 floats.
        int segCount = (int) (angle / 1.0f); // 线段数
        float[] arcsArray = new float[6 * (segCount + 3)]; // 根据段数创建数组

        // 圆心顶点
        arcsArray[0] = (float) ((center.x - ox) / scale);
        arcsArray[1] = (float) ((center.y - oy) / scale);
        arcsArray[2] = zvalue;
        arcsArray[3] = 1; // 当W变成0时，所有其它的数值将会被缩放到无穷大以至于不再起作用
        arcsArray[4] = 0;
        arcsArray[5] = 1;

        // 起始顶点
        arcsArray[6] = (float) ((start.x - ox) / scale);
        arcsArray[7] = (float) ((start.y - oy) / scale);
        arcsArray[8] = zvalue;
        arcsArray[9] = 1f;
        arcsArray[10] = 0;
        arcsArray[11] = 0;

        int index = 12;
        for (int i = 0; i < segCount; i++) {
            // Step i rotates by (i + 1) × step, so i = 0 gives -1 and i = 29 gives -30; the sign
            // flips when turnDirect is false.
            float angleMat = i + 1;
            angleMat *= step;

            // A new matrix object is made each step, so the rotation of one step never carries
            // into the next; each angle already holds its full multiple.
            final Matrix4 rotateMatrix = new Matrix4();
            if (!turnDirect) {
                angleMat = -angleMat;
            }

            rotateMatrix.rotate(angleMat, 0, 0, 1);

            // w = 0 makes centerToStart a direction, so only the rotation applies; center is added
            // back when the vertex is written.
            Vector4 v = rotateMatrix.multiplyVector(new Vector4(centerToStart.getX(), centerToStart.getY(), 0, 0));

            // 圆弧上的中间顶点
            arcsArray[index++] = (float) ((v.getX() + center.x - ox) / scale);
            arcsArray[index++] = (float) ((v.getY() + center.y - oy) / scale);
            arcsArray[index++] = zvalue;
            arcsArray[index++] = 1;
            arcsArray[index++] = 0;
            arcsArray[index++] = 0;
        }

        // 终止顶点
        arcsArray[index++] = (float) ((end.x - ox) / scale);
        arcsArray[index++] = (float) ((end.y - oy) / scale);
        arcsArray[index++] = zvalue;
        arcsArray[index++] = 1f;
        arcsArray[index++] = 0;
        arcsArray[index] = 0;

        // The vertex count segCount + 3 matches the floats written: 12 for hub and start, 6 per
        // step and 6 for end.
        this.renderItems.add(new RenderItem(textureId, featureId, arcsArray, segCount + 3/* Count vertices of each triangle */,
                null) {

            @Override
            public void draw() {

                shaderProgram.bindTexture(textureId);
                vertexBuffer.setAttributePointer(0, shaderProgram.positionLocation,
                        4 /* One vertex has 4 data to store（x, y, z, w） */, vertexStride);
                vertexBuffer.setAttributePointer(4, shaderProgram.textureCoordLocation,
                        2 /* One texture coords has 2 data to store（x, y） */, vertexStride);

                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, vertexBuffer.getComponentCount());
            }
        });
    }

    /**
     * Builds the ROUND join style. Each strip ends with one edge vertex at the corner coor and the
     * other one full width away along this segment's offset. addArcSegments then fans around coor
     * from that far end vertex to coor offset one width along the next segment's offset. The next
     * strip starts from that same point and preCoor, and preMode and preCoor carry the side and
     * the corner forward.
     */
    private void addRoundSegments(Feature feature, ImageTexture imageTexture, float width, float zValue) {
        final float textureRatio = (float) imageTexture.width / imageTexture.height;
        final int textureId = imageTexture.textureId;

        final double ox = context.getOriginX();
        final double oy = context.getOriginY();
        final float scale = context.getScale();

        final String featureId = feature.getId();

        LineString lineString = (LineString) feature.getGeometry();
        LineMerger lineMerger = new LineMerger();
        lineMerger.add(lineString);
        LineString entireLine = (LineString) ((ArrayList) lineMerger.getMergedLineStrings()).get(0);
        Coordinate[] entireLineCoordinates = entireLine.getCoordinates();

        // Counts segments as in addTriangleSegments; a single-segment line goes straight to the
        // last-segment branch.
        final int segmentCount = entireLineCoordinates.length - 1;
        Coordinate preCoor = null; // 上一个拐角的顶点
        boolean preMode = false; // 记录的拐角的方向

        for (int i = 0; i < segmentCount; ++i) {
            final Coordinate coorLeft = entireLineCoordinates[i];
            final Coordinate coorRight = entireLineCoordinates[i + 1];
            final Coordinate nextRight = (i == segmentCount - 1) ? null : entireLineCoordinates[i + 2];

            Vector2 normVecCurrent = directionOf(coorLeft, coorRight);

            // 当前线段宽度的一半
            final double dx = (width / 2.0f) * normVecCurrent.getX();
            final double dy = (width / 2.0f) * normVecCurrent.getY();

            // 组建线段边界
            final Coordinate leftRight = new Coordinate(coorRight.x + dx, coorRight.y + dy);
            final Coordinate rightRight = new Coordinate(coorRight.x - dx, coorRight.y - dy);

            Polygon boundary = MapEngine.GEOMETRY_FACTORY.createPolygon(new Coordinate[]{
                    new Coordinate(coorLeft.x - dx, coorLeft.y - dy), new Coordinate(coorLeft.x + dx, coorLeft.y + dy),
                    leftRight, rightRight, new Coordinate(coorLeft.x - dx, coorLeft.y - dy)
            });

            // 绘制拐角线段
            if (nextRight != null) {

                // 下一条线段的方向
                final Vector2 normVecNext = directionOf(coorRight, nextRight);

                // 通过方向索引计算角度
                double turnDegree = (normVecNext.getBearing() - normVecCurrent.getBearing());
                if (turnDegree > 180) {
                    turnDegree -= 360;
                } else if (turnDegree < -180) {
                    turnDegree += 360;
                }
                // 估计拐角模式
                final boolean mode = turnDegree > 0;

                // 拐角线段
                final double dxNext = (width / 2.0f) * normVecNext.getX();
                final double dyNext = (width / 2.0f) * normVecNext.getY();

                // 下一条线段的边界
                final Coordinate leftNextStart = new Coordinate(coorRight.x - dxNext, coorRight.y - dyNext);
                final Coordinate rightNextStart = new Coordinate(coorRight.x + dxNext, coorRight.y + dyNext);

                Polygon area = MapEngine.GEOMETRY_FACTORY.createPolygon(new Coordinate[]{
                        leftNextStart, rightNextStart,
                        new Coordinate(nextRight.x + dxNext, nextRight.y + dyNext),
                        new Coordinate(nextRight.x - dxNext, nextRight.y - dyNext),
                        leftNextStart
                });

                // 求两条线段边界的交集
                Geometry g = area.intersection(boundary);
                Coordinate[] addCoordinates = g.getCoordinates();

                // 三角形删除两条线段共有的顶点
                ArrayList<Coordinate> weedOutCoors = new ArrayList<>();
                weedOutCoors.add(leftRight);
                weedOutCoors.add(rightRight);
                weedOutCoors.add(leftNextStart);
                weedOutCoors.add(rightNextStart);

                // A straight joint has no corner vertex; its end then stays on its own edge at
                // coorRight.
                Coordinate coor = mode ? leftRight : rightRight;
                // 找到剩下线段的顶点，为拐角顶点
                for (int ii = 0; ii < addCoordinates.length - 1; ++ii) {
                    Coordinate addCoor = addCoordinates[ii];
                    if (addCoor.equals(leftRight)) {
                        weedOutCoors.remove(leftRight);
                    } else if (addCoor.equals(rightRight)) {
                        weedOutCoors.remove(rightRight);
                    } else if (addCoor.equals(leftNextStart)) {
                        weedOutCoors.remove(leftNextStart);
                    } else if (addCoor.equals(rightNextStart)) {
                        weedOutCoors.remove(rightNextStart);
                    } else if (!coorRight.equals(addCoor)) {
                        weedOutCoors.add(addCoor);
                        coor = addCoor;
                    }
                }

                // 设置顶点
                final float[] array = new float[24];

                // 设置第一个顶点
                if (preCoor == null) {
                    // 第一条线段，起点不存在拐角
                    array[0] = (float) (coorLeft.x - dx - ox) / scale;
                    array[1] = (float) (coorLeft.y - dy - oy) / scale;
                    array[2] = zValue;
                    array[3] = 1f;
                    array[4] = 0f;
                    array[5] = 0f;

                    array[6] = (float) (coorLeft.x + dx - ox) / scale;
                    array[7] = (float) (coorLeft.y + dy - oy) / scale;
                    array[8] = zValue;
                    array[9] = 1f;
                    array[10] = 0;
                    array[11] = 1f;
                } else if (preMode) {
                    // 起点接在上一个拐角之后
                    array[0] = (float) (preCoor.x - 2 * dx - ox) / scale;
                    // After a positive previous turn the corner is the + side vertex, and the -
                    // side lies 2 × half-width, one full width, back along this segment's offset.
                    // u restarts at 0 on both, so the texture does not continue from the previous
                    // strip.
                    array[1] = (float) (preCoor.y - 2 * dy - oy) / scale;
                    array[2] = zValue;
                    array[3] = 1f;
                    array[4] = 0;
                    array[5] = 0;

                    array[6] = (float) (preCoor.x - ox) / scale;
                    array[7] = (float) (preCoor.y - oy) / scale;
                    array[8] = zValue;
                    array[9] = 1f;
                    array[10] = 0;
                    array[11] = 1f;
                } else {
                    // After a non-positive previous turn the corner is the - side vertex instead,
                    // and the + side lies one full width beyond it.
                    array[0] = (float) (preCoor.x - ox) / scale;
                    array[1] = (float) (preCoor.y - oy) / scale;
                    array[2] = zValue;
                    array[3] = 1f;
                    array[4] = 0;
                    array[5] = 0f;

                    array[6] = (float) (preCoor.x + 2 * dx - ox) / scale;
                    array[7] = (float) (preCoor.y + 2 * dy - oy) / scale;
                    array[8] = zValue;
                    array[9] = 1f;
                    array[10] = 0;
                    array[11] = 1f;
                }

                // 设置第2，3个顶点
                // 长度一半的纹理映射，不足一张纹理时不重复
                double length = (preCoor == null ? coorLeft : preCoor).distance(coor);
                float textureAspectRatio = (float) (textureRatio / (width / length)) * 0.5f;
                // Below one repeat the strip samples only u = 0: ratio 2, width 10 and length 4
                // give 0.4, which is set to 0, while length 20 gives 2 and is kept.
                if (textureAspectRatio < 1f) {
                    textureAspectRatio = 0f;
                }

                // 当前为拐角
                if (mode) {
                    // For a positive turn the + side end vertex is the corner and the - side sits
                    // one width back along this segment's offset; otherwise the - side is the
                    // corner. Both end vertices share the same u.
                    array[12] = (float) (coor.x - 2 * dx - ox) / scale;
                    array[13] = (float) (coor.y - 2 * dy - oy) / scale;
                    array[14] = zValue;
                    array[15] = 1f;
                    array[16] = textureAspectRatio;
                    array[17] = 0;

                    array[18] = (float) (coor.x - ox) / scale;
                    array[19] = (float) (coor.y - oy) / scale;
                    array[20] = zValue;
                    array[21] = 1f;
                    array[22] = textureAspectRatio;
                    array[23] = 1f;
                } else {
                    array[12] = (float) (coor.x - ox) / scale;
                    array[13] = (float) (coor.y - oy) / scale;
                    array[14] = zValue;
                    array[15] = 1f;
                    array[16] = textureAspectRatio;
                    array[17] = 0;

                    array[18] = (float) (coor.x + 2 * dx - ox) / scale;
                    array[19] = (float) (coor.y + 2 * dy - oy) / scale;
                    array[20] = zValue;
                    array[21] = 1f;
                    array[22] = textureAspectRatio;
                    array[23] = 1f;
                }

                this.renderItems.add(new RenderItem(textureId, featureId, array, 4 /* each line use 4 vertices to render */,
                        null) {

                    @Override
                    public void draw() {
                        // Same strip draw as the triangle style; the texture is bound again for
                        // each item.
                        shaderProgram.bindTexture(textureId);
                        vertexBuffer.setAttributePointer(0, shaderProgram.positionLocation,
                                4 /* One vertex has 4 data to store（x, y, z, w） */, vertexStride);
                        vertexBuffer.setAttributePointer(4, shaderProgram.textureCoordLocation,
                                2 /* One texture coords has 2 data to store（x, y） */, vertexStride);
                        // each line use 4 vertices to render
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexBuffer.getComponentCount());
                    }
                });

                // 绘制拐角，传入拐角的终点，以及关联的两个用于计算拐角的顶点
                addArcSegments(feature, imageTexture, zValue, mode, coor,
                        mode ? new Coordinate(coor.x - 2 * dx, coor.y - 2 * dy) : new Coordinate(coor.x + 2 * dx, coor.y + 2 * dy),
                        mode ? new Coordinate(coor.x - 2 * dxNext, coor.y - 2 * dyNext) : new Coordinate(coor.x + 2 * dxNext, coor.y + 2 * dyNext));

                // The arc just added ends where the next strip's start edge will be built from
                // preCoor, so the strip, the fan and the next strip share edge points.
                preMode = mode;
                preCoor = coor;
            } else {
                // 独立计算最后一条线段
                final float[] array = new float[24];
                // The last segment starts from the previous corner like the others, or square at
                // coorLeft for a one-segment line, but it ends square across coorRight at the
                // ordinary half-width offsets.
                if (preCoor == null) {
                    // 第一条线段，起点不存在拐角
                    array[0] = (float) (coorLeft.x - dx - ox) / scale;
                    array[1] = (float) (coorLeft.y - dy - oy) / scale;
                    array[2] = zValue;
                    array[3] = 1f;
                    array[4] = 0;
                    array[5] = 0;

                    array[6] = (float) (coorLeft.x + dx - ox) / scale;
                    array[7] = (float) (coorLeft.y + dy - oy) / scale;
                    array[8] = zValue;
                    array[9] = 1f;
                    array[10] = 0;
                    array[11] = 1f;
                } else if (preMode) {
                    // 起点接在上一个拐角之后
                    array[0] = (float) (preCoor.x - 2 * dx - ox) / scale;
                    array[1] = (float) (preCoor.y - 2 * dy - oy) / scale;
                    array[2] = zValue;
                    array[3] = 1f;
                    array[4] = 0;
                    array[5] = 0;

                    array[6] = (float) (preCoor.x - ox) / scale;
                    array[7] = (float) (preCoor.y - oy) / scale;
                    array[8] = zValue;
                    array[9] = 1f;
                    array[10] = 0;
                    array[11] = 1f;
                } else {
                    array[0] = (float) (preCoor.x - ox) / scale;
                    array[1] = (float) (preCoor.y - oy) / scale;
                    array[2] = zValue;
                    array[3] = 1f;
                    array[4] = 0;
                    array[5] = 0;

                    array[6] = (float) (preCoor.x + 2 * dx - ox) / scale;
                    array[7] = (float) (preCoor.y + 2 * dy - oy) / scale;
                    array[8] = zValue;
                    array[9] = 1f;
                    array[10] = 0;
                    array[11] = 1f;
                }

                // 设置第2，3个顶点
                double length = (preCoor == null ? coorLeft : preCoor).distance(coorRight);
                float textureAspectRatio = (float) (textureRatio / (width / length)) * 0.5f;
                if (textureAspectRatio < 1f) {
                    textureAspectRatio = 0f;
                }

                array[12] = (float) (coorRight.x - dx - ox) / scale;
                array[13] = (float) (coorRight.y - dy - oy) / scale;
                array[14] = zValue;
                array[15] = 1f;
                array[16] = textureAspectRatio;
                array[17] = 0;

                array[18] = (float) (coorRight.x + dx - ox) / scale;
                array[19] = (float) (coorRight.y + dy - oy) / scale;
                array[20] = zValue;
                array[21] = 1f;
                array[22] = textureAspectRatio;
                array[23] = 1f;

                this.renderItems.add(new RenderItem(textureId, featureId, array, 4 /* each line use 4 vertices to render */,
                        null) {

                    @Override
                    public void draw() {
                        shaderProgram.bindTexture(textureId);
                        vertexBuffer.setAttributePointer(0, shaderProgram.positionLocation,
                                4 /* One vertex has 4 data to store（x, y, z, w） */, vertexStride);
                        vertexBuffer.setAttributePointer(4, shaderProgram.textureCoordLocation,
                                2 /* One texture coords has 2 data to store（x, y） */, vertexStride);
                        // each line use 4 vertices to render
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexBuffer.getComponentCount());
                    }
                });

            }
        }
    }

    /**
     * Records the feature before building, so getFeatures includes it; the geometry goes into
     * renderItems through the builder chosen by joinStyle.
     */
    private void addSegments(Feature feature, ImageTexture imageTexture, float width, float zvalue) {
        if (features == null) {
            features = new FeatureCollection();
        }
        features.addFeature(feature);
        if (JoinStyle.TRIANGLE.equals(joinStyle)) {
            addTriangleSegments(feature, imageTexture, width, zvalue);
        } else {
            addRoundSegments(feature, imageTexture, width, zvalue);
        }
    }

    /**
     * Renders nothing when there is no style manager, no navigation style for styleClass, or a width
     * of zero or less.
     */
    public void addLine(Feature feature, String styleClass) {
        // Without a style manager the call returns without adding anything.
        if (context.getStyleManager() != null) {
            NavigationStyle labelInfo = context.getStyleManager().getNavigationStyle(styleClass);
            if (labelInfo == null) {
                Logger.error("Could not renderer " + styleClass + "navigationLine. Checkout your style.json.");
                return;
            }
            //图片宽度无意义
            if (labelInfo.width <= 0) {
                return;
            }

            // The z value is height / 100. For example, 250 gives 2.5. A negative height becomes
            // a small positive value instead.
            float height = (labelInfo.height < 0) ? 0.0001f : labelInfo.height / 100.0f;

            // Looks up the texture by image name. On a miss the bitmap is loaded from assets and
            // made into a texture; if loading fails, nothing is added for this feature.
            ImageTexture imageTexture = this.textureCache.get(labelInfo.image);
            if (imageTexture == null) {
                final Bitmap textureBitmap = BitmapLoader.loadFromAssets(context.getContext(), labelInfo.image);
                if (textureBitmap == null) {
                    Logger.error("navigation image is null.");
                } else {

                    final int width = textureBitmap.getWidth();
                    final int bitmapHeight = textureBitmap.getHeight();
                    final int textureId = TextureUtils.createTexture(textureBitmap, true, true);
                    imageTexture = new ImageTexture(textureId, width, bitmapHeight);

                    // Cached before building, so the next feature with the same image skips
                    // loading and texture creation.
                    this.textureCache.put(labelInfo.image, imageTexture);

                    addSegments(feature, imageTexture, labelInfo.width, height);
                }
            } else {
                addSegments(feature, imageTexture, labelInfo.width, height);
            }
        }

    }

    /**
     * Removes every render item whose id equals featureId and reports whether any matched. The
     * feature collection is touched only when renderItems is non-empty, and iterator.remove keeps
     * removal during the loop valid for the ArrayList.
     */
    public boolean removeLine(String featureId) {
        boolean removed = false;
        if (renderItems != null && renderItems.size() != 0) {
            if (features != null) {
                features.removeFeature(featureId);
            }

            Iterator<LineDrawable> iterator = renderItems.iterator();
            while (iterator.hasNext()) {
                LineDrawable drawable = iterator.next();
                if (StringUtils.equals(drawable.getFeatureId(), featureId)) {
                    drawable.release();
                    iterator.remove();
                    removed = true;
                }
            }
        }
        return removed;
    }

    /**
     * Turns off depth testing and sets the shared program and its matrices once, then draws the
     * items in list order, so later pieces are drawn after earlier ones where they overlap.
     */
    @Override
    protected void onDraw(GLContext context) {

        context.disableDepthTest();
        this.shaderProgram.use();
        this.shaderProgram.setMatrices(context.getViewMatrix(),
                context.getCamera().getViewMatrix(),
                context.getProjectionMatrix());

        for (LineDrawable drawable : renderItems) {
            drawable.draw();
        }
    }

    @Override
    public int getPriority() {
        return 4;
    }

    /**
     * Resets features, calls release on every item, then empties renderItems; textureCache is left
     * as it is, so cached textures survive a clear.
     */
    public void clear() {

        if (features == null) {
            features = new FeatureCollection();
        } else {
            features.clearAllFeature();
        }

        final Iterator<LineDrawable> iter = renderItems.iterator();
        while (iter.hasNext()) {
            iter.next().release();
        }
        renderItems.clear();
    }

    /**
     * Selects the join builder: TRIANGLE closes corners with filler triangles and ROUND with arc
     * fans.
     */
    public enum JoinStyle {
        TRIANGLE, ROUND
    }

    /**
     * Returns the live field rather than a copy, so the result reflects later adds, removals and
     * clears.
     */
    public FeatureCollection getFeatures() {
        return features;
    }
}
