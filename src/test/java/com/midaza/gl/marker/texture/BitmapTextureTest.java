/*
 * Checks that a bitmap marker's anchor moves its quad so that the quad's right edge lands on the
 * marker's point. A GLContext subclass runs GL-thread work at once and ignores render requests, so
 * draw runs on the test thread against a 600 x 600 surface. After one draw, the point is projected
 * through the translation matrix times the camera view matrix, and the right edge through the
 * model-view matrix; x and y must agree to 1e-6.
 */
package com.midaza.gl.marker.texture;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.midaza.gl.GLContext;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.matrix.Matrix4;
import com.midaza.gl.matrix.vector.Vector4;
import com.midaza.gl.shader.TextureMatrixProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Where a marker's quad sits against its point, on a 600 x 600 surface. */
@RunWith(RobolectricTestRunner.class)
public class BitmapTextureTest {

    /**
     * Reads a private Matrix4 field by name; the test calls it only after draw, so it sees the
     * matrices of that frame.
     */
    private static Matrix4 matrix(BitmapTexture texture, String name) throws Exception {
        Field field = BitmapTexture.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Matrix4) field.get(texture);
    }

    @Test
    public void aMarkerAnchoredAtItsRightEdgeEndsAtItsPoint() throws Exception {
        GLContext context = new GLContext(RuntimeEnvironment.getApplication(), null) {
            @Override
            public void runOnGlThread(Runnable runnable) {
                // Runs the work at once on the calling thread, so draw needs no GL thread.
                runnable.run();
            }

            @Override
            public void requestRender(boolean force) {
            }
        };
        context.onSurfaceChanged(600, 600);
        // 120 pixels at scale 1 make a quad from -0.1 to 0.1 across, before its anchor offset
        BitmapTexture texture = BitmapTexture.create(context, new Coordinate(0, 0),
                Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888), 1f, 1f, 0.5f);
        texture.setProgram(new TextureMatrixProgram("", ""));
        texture.draw(context);

        Vector4 point = matrix(texture, "translationMatrix").multiply(context.getCameraViewMatrix())
                .multiplyVector(new Vector4(0, 0, 0, 1));
        // The quad's right edge at model x 0.1 must project to the same place as the point at the
        // origin.
        Vector4 rightEdge = matrix(texture, "modelViewMatrix").multiplyVector(new Vector4(0.1f, 0, 0, 1));
        assertEquals(point.getX(), rightEdge.getX(), 1e-6);
        assertEquals(point.getY(), rightEdge.getY(), 1e-6);
    }
}
