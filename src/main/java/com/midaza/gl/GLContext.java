/*
 * Holds the view state of a map drawing surface: an origin and scale that turn world coordinates
 * into local model units, a perspective matrix built from the surface size, and a CameraController
 * whose view matrix is combined with it. Forward conversion goes from local units through the
 * camera view matrix and then the perspective matrix; screenToModel reverses this with both
 * inverses. onSurfaceChanged must run before any conversion, because width, height and the bounds
 * derived from the perspective stay zero until then. The context listens to its own camera and
 * forwards changes on. Its GL state setters remember the last value so that repeated calls issue
 * no GL call.
 */
package com.midaza.gl;

import android.content.Context;
import android.opengl.GLES20;

import com.midaza.gl.camera.CameraBounds;
import com.midaza.gl.camera.CameraController;
import com.midaza.gl.camera.CameraController.CameraListener;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.matrix.Matrix4;
import com.midaza.gl.matrix.vector.Vector4;
import com.midaza.gl.render.LabelManager;
import com.midaza.gl.style.StyleSet;
import com.midaza.gl.style2.StyleProvider;
import com.midaza.gl.task.TaskDispatcher;
import com.midaza.gl.task.executor.ThreadPoolTaskDispatcher;
import com.midaza.gl.util.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class GLContext implements CameraListener {

    /**
     * World point minus origin, divided by scale, gives local units: with originX 1000 and scale
     * 60, x 1120 becomes 2.
     */
    private double originX;
    private double originY;
    private float scale;

    private double worldMinX;
    private double worldMinY;
    private double worldMaxX;
    private double worldMaxY;

    private float nearPlane;
    private float farPlane;
    private float fieldOfView;
    private final Matrix4 viewMatrix;
    private final Matrix4 projectionMatrix;

    private int surfaceWidth;
    private int surfaceHeight;

    private CameraController camera;
    private Context context;
    private Matrix4 cameraMatrix;
    private StyleProvider styleManager;

    private LabelManager labelManager;
    private CameraListener cameraListener = null;
    /**
     * Used by the camera created in the constructor, before any surface size is known.
     */
    private float aspectRatio = 0.5f;
    private CameraBounds cameraConfig = null;

    private TaskDispatcher taskDispatcher = null;
    /**
     * Mirrors the last depth-test state sent to GL, so enable and disable reach GL only when the
     * state flips.
     */
    private AtomicBoolean depthTestEnabled = new AtomicBoolean(false);

    /**
     * -100 marks that no width has been sent yet, so the first setLineWidth always reaches GL.
     */
    private float lineWidth = -100;

    /**
     * resetCamera comes last because the new CameraController receives this object; cameraConfig
     * is still null at that point.
     */
    public GLContext(Context context, StyleProvider styleManager) {
        surfaceWidth = 0;
        surfaceHeight = 0;
        viewMatrix = new Matrix4();
        nearPlane = 0.1f;
        farPlane = 100.0f;
        fieldOfView = 50f;
        projectionMatrix = new Matrix4();
        cameraMatrix = new Matrix4();
        scale = 60;
        originX = 0;
        originY = 0;
        this.context = context;
        labelManager = new LabelManager();
        taskDispatcher = new ThreadPoolTaskDispatcher();
        this.styleManager = styleManager;
        resetCamera();
    }

    /**
     * 更新世界坐标
     */
    private void updateWorldBounds() {
        // Both points go through the perspective matrix only. The z and w of the point at z -1
        // become the min bounds, and those of the point at z -10 become the max bounds;
        // screenToModel uses them as depth and half extent.
        Vector4 near = new Vector4(0, 0, -10, 1);
        Vector4 far = new Vector4(0, 0, -1, 1);
        Vector4 bbNear = viewMatrix.multiplyVector(far);
        Vector4 bbFar = viewMatrix.multiplyVector(near);
        worldMinX = bbNear.getZ();
        worldMinY = bbNear.getW();
        worldMaxY = bbFar.getW();
        worldMaxX = bbFar.getZ();
    }

    /**
     * 重置相机
     */
    private void resetCamera() {
        // Replaces the whole camera; this object is passed both as the owner and as the listener,
        // so camera changes arrive in onCameraChanged.
        camera = new CameraController(this, cameraConfig, this, aspectRatio);
    }

    /**
     * 更新相机矩阵
     */
    private void updateCameraMatrix(CameraController camera) {
        // A null argument falls back to this context's own camera; the result is the perspective
        // times the camera view.
        if (camera == null) {
            camera = this.camera;
        }
        cameraMatrix = viewMatrix.multiply(camera.getViewMatrix());
    }

    public void enableDepthTest() {
        if (depthTestEnabled.compareAndSet(false, true)) {
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        }
    }

    public double toLocalX(double x) {
        return (x - getOriginX()) / getScale();
    }

    public Vector4 fromGeometryCoordinate(Coordinate point) {
        return toClipSpace(point, getScale());
    }

    /**
     * Returns null for a null point. The result is homogeneous, with no division by w yet, so
     * callers such as worldToScreen must divide.
     */
    public Vector4 toClipSpace(Coordinate point, float scale) {
        if (point == null) {
            return null;
        }
        Vector4 pos = new Vector4((float) (point.x - getOriginX()) / scale, (float) (point.y - getOriginY()) / scale, 0.0f, 1.0f);
        Matrix4 matrixCamera = getCamera().getViewMatrix();
        pos = matrixCamera.multiplyVector(pos);
        pos = getViewMatrix().multiplyVector(pos);
        return pos;
    }

    /**
     * Unprojects the pixel at two depths and returns the point where the line through them reaches
     * z 0.
     */
    public Coordinate screenToModel(float windowX, float windowY) {
        Matrix4 matrixCamera = getCamera().getViewMatrix();
        matrixCamera = matrixCamera.invert();

        Matrix4 matrixView = getViewMatrix();
        matrixView = matrixView.invert();

        double x0 = getWorldMaxX();
        double y0 = getWorldMaxY();
        double x1 = getWorldMinX();
        double y1 = getWorldMinY();

        // The window range is mapped to a symmetric span from minus to plus the w bound. With
        // width 1080 and windowX 540, u0 comes out as 0.
        double left = -y0;
        double right = y0;
        double top = right;
        double bottom = left;

        double u0 = ((double) windowX) * (right - left) / getWidth() + left;
        //注意这里，当前surface坐标的原点在左上顶点处，而OpenGL的原点在左下顶点处
        //所以需要进行转换
        double v0 = (getHeight() - windowY) * (top - bottom) / getHeight() + bottom;

        // The vector takes the max bounds as its z and w. It goes through the inverse perspective
        // and then the inverse camera, which reverses the forward order.
        Vector4 point0 = new Vector4((float) u0, (float) v0, (float) x0, (float) y0);
        point0 = matrixView.multiplyVector(point0);
        point0 = matrixCamera.multiplyVector(point0);

        float x3 = point0.getX();
        float y3 = point0.getY();

        // The same mapping is repeated with the min bounds to get the second point of the line.
        left = -y1;
        right = y1;
        top = right;
        bottom = left;

        double w = getWidth();
        double h = getHeight();

        double u1 = ((double) windowX) * (right - left) / w + left;
        double v1 = (getHeight() - windowY) * (top - bottom) / h + bottom;

        Vector4 point1 = new Vector4((float) u1, (float) v1, (float) x1, (float) y1);
        point1 = matrixView.multiplyVector(point1);
        point1 = matrixCamera.multiplyVector(point1);

        float x4 = point1.getX();
        float y4 = point1.getY();

        // Linear interpolation at the parameter where z falls to 0, for example z0 2 and z1 -2
        // gives the midpoint. Equal z values divide by zero and yield infinity or NaN.
        float t = point0.getZ();
        double x = -t * (x3 - x4) / (point0.getZ() - point1.getZ()) + x3;
        double y = -t * (y3 - y4) / (point0.getZ() - point1.getZ()) + y3;
        return new Coordinate(x, y);
    }

    public Coordinate fromJtsCoordinate(com.vividsolutions.jts.geom.Coordinate source) {
        return new Coordinate(toLocalX(source.x), toLocalY(source.y));
    }

    public abstract void runOnGlThread(Runnable runnable);

    public void refresh() {
        requestRender(false);
    }

    public abstract void requestRender(boolean force);

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void onSurfaceChanged(int width, int height) {
        Logger.error("GLContext onSurfaceChanged width:" + width);
        Logger.error("GLContext onSurfaceChanged height:" + height);
        // A zero height gives an infinite ratio, or NaN when the width is also zero.
        float ratio = (float) width / height;
        viewMatrix.setPerspective(fieldOfView, ratio, nearPlane, farPlane);
        // A landscape ratio is halved before it goes to the camera, so 1920x1080 gives 0.889; a
        // portrait ratio such as 0.5625 is kept.
        aspectRatio = ratio > 1.0f ? ratio / 2f : ratio;
        if (camera == null) {
            resetCamera();
        } else {
            camera.setScaleFactor(aspectRatio);
        }
        // The size is stored and the bounds recomputed only after the new perspective is set,
        // because conversions read all three.
        resetProjectionMatrix();
        surfaceWidth = width;
        surfaceHeight = height;
        updateWorldBounds();
    }

    public void setCameraListener(CameraListener cameraListener) {
        this.cameraListener = cameraListener;
    }

    @Override
    public void onCameraChanged(CameraController camera) {
        // The combined matrix is refreshed before the outside listener runs, so the listener sees
        // the updated cameraMatrix.
        updateCameraMatrix(camera);
        if (cameraListener != null) {
            cameraListener.onCameraChanged(camera);
        }
    }

    /**
     * 设置相机参数
     */
    public void setCameraConfig(CameraBounds cameraConfig) {
        // The config is stored so that a later resetCamera builds the new camera with it, and it
        // is also applied to the live camera.
        this.cameraConfig = cameraConfig;
        if (camera != null) {
            camera.setBounds(cameraConfig);
        }
    }

    /**
     * Without a reset the camera keeps its state while the meaning of local coordinates shifts to
     * the new origin.
     */
    public void setOrigin(boolean resetCamera, double originX, double originY) {
        this.originX = originX;
        this.originY = originY;
        if (resetCamera) {
            resetCamera();
        }
    }

    public double toLocalY(double y) {
        return (y - getOriginY()) / getScale();
    }

    /**
     * 屏幕坐标转换为世界坐标
     */
    public Coordinate screenToWorld(float windowX, float windowY) {
        // Undoes toLocalX and toLocalY on the model point, so the result is back in world units
        // with z 0.
        Coordinate model = screenToModel(windowX, windowY);
        return new Coordinate(model.x * getScale() + getOriginX(), model.y * getScale() + getOriginY(), 0.0);
    }

    public Coordinate worldToScreen(Coordinate coordinate) {
        if (coordinate == null) {
            return null;
        }
        // Perspective divide, then -1..1 is mapped to 0..1, with y flipped for the top-left screen
        // origin. A clip x of 0 with w 2 lands at width/2.
        Vector4 vector = fromGeometryCoordinate(coordinate);
        float x = ((vector.getX() + vector.getW()) / (2.0f * vector.getW()));
        float y = (1.0f - ((vector.getY() + vector.getW()) / (2.0f * vector.getW())));
        return new Coordinate(x * getWidth(), y * getHeight());
    }

    /**
     * Pending tasks are cancelled before the dispatcher is shut down. The camera field is not
     * cleared after release.
     */
    public void destroy() {
        if (taskDispatcher != null) {
            taskDispatcher.cancelAll();
            taskDispatcher.shutdown();
        }
        if (camera != null) {
            camera.release();
        }
    }

    public void setLineWidth(float width) {
        // Besides the unset marker, only a width that differs from the last one reaches GL.
        if (this.lineWidth == -100 || this.lineWidth != width) {
            lineWidth = width;
            GLES20.glLineWidth(lineWidth);
        }
    }

    public double getWorldMaxX() {
        return worldMaxX;
    }

    public double getWorldMaxY() {
        return worldMaxY;
    }

    public double getWorldMinX() {
        return worldMinX;
    }

    public double getWorldMinY() {
        return worldMinY;
    }

    public int getWidth() {
        return surfaceWidth;
    }

    public int getHeight() {
        return surfaceHeight;
    }

    public Context getContext() {
        return context;
    }

    public Matrix4 getViewMatrix() {
        return viewMatrix;
    }

    public Matrix4 getProjectionMatrix() {
        return projectionMatrix;
    }

    /**
     * Only the projection matrix is reset here; the perspective lives in viewMatrix, which
     * onSurfaceChanged sets.
     */
    public void resetProjectionMatrix() {
        projectionMatrix.setIdentity();
    }

    public CameraController getCamera() {
        return camera;
    }

    public float getFieldOfView() {
        return fieldOfView;
    }

    public float getNearPlane() {
        return nearPlane;
    }

    public float getFarPlane() {
        return farPlane;
    }

    public double getOriginX() {
        return originX;
    }

    public double getOriginY() {
        return originY;
    }

    public float getScale() {
        return scale;
    }

    public StyleProvider getStyleManager() {
        return styleManager;
    }

    /**
     * 获取相机视图矩阵
     */
    public Matrix4 getCameraViewMatrix() {
        // Returns the camera's world matrix, not its view matrix or this context's viewMatrix.
        return this.camera.getWorldMatrix();
    }

    /**
     * 获取相机距离
     */
    public double getCameraDistanceSquared() {
        return camera.getDistanceSquared();
    }

    /**
     * 渲染区域
     */
    public StyleSet getRenderStyle() {
        return getCamera().getRenderStyle();
    }

    public LabelManager getLabelManager() {
        return labelManager;
    }

    public TaskDispatcher getTaskDispatcher() {
        return taskDispatcher;
    }

    public void disableDepthTest() {
        if (depthTestEnabled.compareAndSet(true, false)) {
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        }
    }
}
