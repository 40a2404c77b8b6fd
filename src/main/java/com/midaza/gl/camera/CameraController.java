/*
 * Keeps the map camera (eye, target, up vectors, tilt, bearing and eye-to-target distance) in
 * local world units and turns that state into a look-at view matrix plus a world matrix built from
 * separate scale, tilt and rotation matrices. Gestures (pan, zoomBy, rotate, setTilt) change the
 * state directly, while animateCamera splits a target change into 16 ms per-frame increments. A
 * HandlerThread schedules those frames, and each frame's maths runs on the GL thread via
 * GLContext. Every camera change goes through applyCamera, which clamps the target to the optional
 * bounds, rebuilds the view matrix and light offset, and notifies the listener.
 */
package com.midaza.gl.camera;

import android.os.Handler;
import android.os.HandlerThread;

import com.midaza.gl.GLContext;
import com.midaza.gl.MapEngine;
import com.midaza.gl.matrix.Matrix4;
import com.midaza.gl.matrix.vector.Vector3;
import com.midaza.gl.matrix.vector.Vector4;
import com.midaza.gl.style.StyleSet;
import com.midaza.gl.util.GeometryUtils;
import com.midaza.gl.util.Logger;
import com.midaza.gl.util.MathUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import static java.lang.Math.abs;
import static java.lang.Math.atan;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.tan;
import static java.lang.Math.toRadians;

/**
 * 地图相机控制器
 */
public class CameraController {
	/**
	 * Told of every change through applyCamera, including the first one, which fires inside the
	 * constructor.
	 */
	private final CameraListener listener;

	/**
	 * 转换到相机视线空间矩阵（世界对象经过世界矩阵转换到世界空间）
	 * @see CameraController#updateWorldMatrix()
	 */
	private final Matrix4 viewMatrix = new Matrix4();

	/**
	 * 视点在世界空间的位置
	 */
	private Vector3 eye = new Vector3(0, 0, 10);

	/**
	 * 视点看向数的目标在世界空间的位置
	 */
	private Vector3 target = new Vector3(0, 0, 0);

	/**
	 * 相机的lookAt坐标系的up方向在世界空间的法向量表示
	 */
	private Vector3 up = new Vector3(0, 1, 0);

	/**
	 * 相机的缩放矩阵
	 */
	private Matrix4 scaleMatrix = new Matrix4();

	/**
	 * 相机的旋转矩阵
	 */
	private Matrix4 rotationMatrix = new Matrix4();

	/**
	 * 相机的倾斜矩阵
	 */
	private Matrix4 tiltMatrix = new Matrix4();

	/**
	 * 相机的世界矩阵
	 */
	private Matrix4 worldMatrix = new Matrix4();

	/**
	 * 相机视角的倾斜角度，默认是0, 相机垂直朝下观察世界坐标系的与屏幕平行的平面, 范围[0, 60].
	 */
	private float tiltAngle = 0;

	/**
	 * 相机到目标距离的平方
	 */
	private double distanceSquared = 100;

	/**
	 * 地图帧动画线程
	 * @see CameraController#animHandler
	 */
	private HandlerThread animThread = null;

	/**
	 * 地图帧动画处理器
	 */
	private Handler animHandler = null;

	/**
	 * 缩放系数
	 */
	private float scaleFactor = 0.5f;

	/**
	 * 相机保持在Bounds矩形范围内
	 */
	private CameraBounds bounds = null;
	/**
	 * Cached rectangle built from bounds on first use in constrainToBounds; setBounds clears it so
	 * it is rebuilt for new bounds.
	 */
	private Polygon boundsPolygon = null;

	private StyleSet renderStyle;
	/**
	 * Degrees; rotate and the animation frames keep it in [0, 360).
	 */
	private double bearingAngle = 0;

	/**
	 * Converts between map and local units and runs animation frames on the GL thread.
	 */
	private GLContext projection;

	/**
	 * initialize runs last, so the listener may be called before this constructor returns.
	 */
	public CameraController(final GLContext projection, final CameraBounds bounds, CameraListener listener, float scaleFactor) {
		this.listener = listener;
		this.scaleFactor = scaleFactor;
		this.projection = projection;
		this.bounds = bounds;

		initialize();
	}

	/**
	 * Runs on the GL thread for one animation frame. setCamera applies bounds and notifies the
	 * listener before distance, tilt and the matrices are updated. Bearing is added as a delta
	 * and kept in [0, 360), and rotationMatrix is pre-multiplied by that delta's z rotation, the
	 * same way rotate does it.
	 */
	private void applyAnimationStep(float eyeX, float eyeY, float eyeZ, float targetX, float targetY, float targetZ, float upX, float upY, float upZ, double bearingDelta, double distanceSquared, float tiltAngle) {
		setCamera(eyeX, eyeY, eyeZ, targetX, targetY, targetZ, upX, upY, upZ);

		this.bearingAngle += bearingDelta;
		if(bearingAngle >= 360) bearingAngle -= 360;
		else if(bearingAngle < 0) bearingAngle += 360;
		this.distanceSquared = distanceSquared;
		this.tiltAngle = tiltAngle;

		updateScaleMatrix();
		rotationMatrix = new Matrix4().setRotation((float) bearingDelta, 0, 0, 1)
				.multiply(rotationMatrix);
		tiltMatrix.setIdentity().rotate(this.tiltAngle, 1, 0, 0);
		updateWorldMatrix();
	}

	/**
	 * 地图动画参数
	 */
	private static final class AnimParams {
		/**
		 * Per-frame increments, not end values: each frame adds them to whatever the camera holds
		 * at that moment.
		 */
		final int steps;
		final double bearingDelta;
		final float deltaX, deltaY;
		final double zoomDelta;
		final double tiltDelta;

		AnimParams(int steps, double bearingDelta, float deltaX, float deltaY, double zoomDelta, double tiltDelta) {
			this.steps = steps;
			this.bearingDelta = bearingDelta;
			this.deltaX = deltaX;
			this.deltaY = deltaY;
			this.zoomDelta = zoomDelta;
			this.tiltDelta = tiltDelta;
		}
	}

	/**
	 * Reposts itself on the animation handler every 16 ms. It holds the controller weakly, so a
	 * pending animation does not keep the controller alive.
	 */
	private static final class AnimTask implements Runnable {
		private int step = 0;
		private AtomicBoolean started = new AtomicBoolean(false);
		private final WeakReference<CameraController> controllerRef;
		private final CameraAnimCallback callback;
		private final AnimParams params;

		AnimTask(CameraController controller, AnimParams params, CameraAnimCallback callback) {
			this.controllerRef = new WeakReference<>(controller);
			this.callback = callback;
			this.params = params;
		}

		@Override
		public void run() {
			// Once the controller is collected, the task stops without calling onAnimEnd.
			final CameraController controller = this.controllerRef.get();
			if (controller == null) {
				return;
			}

			// compareAndSet makes onAnimStart fire only on the first run, even though the same
			// task object runs once per frame.
			if (started.compareAndSet(false, true) && callback != null) {
				callback.onAnimStart();
			}

			// 动画中Renderer需要渲染一帧
			GLContext gl = controller.projection;

			if (step < params.steps) {
				gl.runOnGlThread(new Runnable() {
					@Override
					public void run() {
						// Current values are read on the GL thread at frame time, so a user
						// gesture during the animation shifts the end point instead of being
						// overwritten.
						double bearingAngle = controller.getBearingAngle() + params.bearingDelta;
						if(bearingAngle >= 360) {
							bearingAngle -= 360;
						} else if(bearingAngle < 0) {
							bearingAngle += 360;
						}

						float targetX = controller.getTargetX() + params.deltaX;
						float targetY = controller.getTargetY() + params.deltaY;
						double distanceSquared = controller.getDistanceSquared() + params.zoomDelta;
						// 相机的up方向
						Vector3 rotationAxis = Vector3.fromAngle(bearingAngle);
						double tiltAngle = controller.getTiltAngle()+params.tiltDelta;

						// Same distance range as zoomBy: 0.3 to 12 units, so distanceSquared stays
						// within [0.09, 144].
						distanceSquared = MathUtils.clamp(distanceSquared, pow(MapEngine.MINIMUM_ZOOM_LEVEL, 2), pow(MapEngine.MAXIMUM_ZOOM_LEVEL, 2));
						double distance = sqrt(distanceSquared);

						float eyeX, eyeY, eyeZ;
						// 根据倾斜角计算相机位置
						eyeZ = (float) (Math.sin(toRadians(90 - tiltAngle)) * distance);
						double r = sqrt(
								rotationAxis.getX() * rotationAxis.getX() + rotationAxis.getY() * rotationAxis.getY());
						double lateral = distance * cos(toRadians(90-tiltAngle)) / r;
						eyeX = (float) (-rotationAxis.getX() * lateral + targetX);
						eyeY = (float) (lateral * -rotationAxis.getY() + targetY);

						controller.applyAnimationStep(eyeX, eyeY, eyeZ, targetX, targetY, controller.getTargetZ(), rotationAxis.getX(), rotationAxis.getY(), rotationAxis.getZ(), params.bearingDelta, distanceSquared, (float)tiltAngle);
					}
				});

				gl.refresh();
				controller.animHandler.postDelayed(this, MapEngine.ANIMATION_FPS);

				// Frames run for step 0..steps-1. The run after the last frame, 16 ms later, ends
				// the animation.
				step++;
			} else {
				// Reached only when all steps ran. cancelAnimation removes the pending task first,
				// so a cancelled animation never calls onAnimEnd.
				gl.getLabelManager().resolveCollisions();
				gl.refresh();

				if (callback != null) {
					callback.onAnimEnd();
				}
			}
		}
	}

	/**
	 * 初始化矩阵与基础UI样式
	 */
	private void initialize() {
		// The starting eye is (0,0,10) straight above the origin, so distanceSquared starts at
		// 100.
		distanceSquared = eye.getZ() * eye.getZ();

		// 更新相机缩放矩阵
		updateScaleMatrix();
		// 更新世界矩阵
		updateWorldMatrix();

		renderStyle = new StyleSet();
		renderStyle.setOffset(new Vector3(1.0f, 1.0f, 0.5f));
		renderStyle.setFillColor(new Vector4(0.7f, 0.7f, 0.7f, 1.0f));
		renderStyle.setStrokeColor(new Vector4(0.8f, 0.8f, 0.8f, 1.0f));
		renderStyle.setOutlineColor(new Vector4(1.0f, 1.0f, 1.0f, 1.0f));
		renderStyle.setHaloColor(new Vector4(0.5f, 0.5f, 0.5f, 1.0f));
		renderStyle.setLabelColor(new Vector4(1.0f, 1.0f, 1.0f, 1));
		renderStyle.setShadowColor(new Vector4(1.0f, 1.0f, 1.0f, 1.0f));

		// Must come after the matrices and renderStyle exist, because applyCamera updates the
		// style's offset and notifies the listener.
		applyCamera();
	}

	/**
	 * 光照法线
	 */
	private void updateLightDirection() {
		if (renderStyle != null) {
			// The offset's x/y follow the transformed up vector, and its z is that horizontal
			// length times tan 48°, so the offset rises 48° from the map plane.
			Vector4 normal = new Matrix4().setRotation(0f, 0f, 0f, 1f).multiplyVector(new Vector4(getUpX(), getUpY(), getUpZ(), 1));
			float nx = normal.getX();
			float ny = normal.getY();
			float length = (float) sqrt(nx * nx + ny * ny);
			renderStyle.setOffset(new Vector3(nx, ny, (float)(length * tan(toRadians(48.0)))));
		}
	}

	private void updateWorldMatrix() {
		// Composes rotation · tilt · scale into a new matrix. It must be re-run after any of the
		// three changes, or getWorldMatrix returns stale data.
		worldMatrix = rotationMatrix.multiply(tiltMatrix.multiply(scaleMatrix));
	}

	/**
	 * 更新缩放矩阵
	 */
	private void updateScaleMatrix() {
		// Scales x and y by distance·scaleFactor and leaves z alone. Example: distance 10 and
		// factor 0.5 give 5.
		float s = (float) (sqrt(distanceSquared) * scaleFactor);
		scaleMatrix.setIdentity().scale(s, s, 1);
	}

	/**
	 * 应用Camera到MVP
	 */
	private void applyCamera() {
		// 更新eye、target以约束到指定的bound矩形范围内
		constrainToBounds();
		// 更新渲染MVP矩阵
		viewMatrix.setLookAt(eye, target, up);

		// 更新光影方向
		updateLightDirection();

		if (listener != null) {
			listener.onCameraChanged(this);
		}
	}

	/**
	 * 约束相机的位置在界限之内
	 *
	 * @see CameraController#setBounds(CameraBounds)
	 */
	private void constrainToBounds() {
		// Null or invalid bounds turn clamping off entirely.
		if (bounds == null || !bounds.isValid()) {
			return ;
		}

		if(boundsPolygon == null) {
			boundsPolygon = GeometryUtils.createRectangle(MapEngine.GEOMETRY_FACTORY,
					bounds.getMin().toJTSCoordinate(),
					bounds.getMax().toJTSCoordinate());
		}

		// 约束逻辑
		Point targetPoint = MapEngine.GEOMETRY_FACTORY.createPoint(getTargetCoordinate().toJTSCoordinate());
		// Only a target outside the rectangle is moved; the distance check uses map units from
		// getTargetCoordinate.
		if(boundsPolygon.contains(targetPoint)) return ;

		Coordinate nearestCoordinates[] = GeometryUtils.nearestPoints(boundsPolygon, targetPoint);
		if(nearestCoordinates == null || nearestCoordinates.length == 0){
			return ;
		}

		Logger.error("此时需要把相机移动回去");
		Logger.error("位置是 : " + nearestCoordinates[0]);

		// The nearest point is converted back to local units and becomes the new target. The eye
		// is then rebuilt at the current distance and tilt along the current up direction.
		float targetX = (float) projection.toLocalX(nearestCoordinates[0].x);
		float targetY = (float) projection.toLocalY(nearestCoordinates[0].y);

		double distanceX = targetX - getTargetX();
		double distanceY = targetY - getTargetY();

		float eyeAndTargetX = (float) (distanceX + getTargetX());
		float eyeAndTargetY = (float) (distanceY + getTargetY());
		float eyeAndTargetZ = getTargetZ();

		float eyeX, eyeY, eyeZ;
		// 根据倾斜角计算相机位置
		double distance = Math.sqrt(getDistanceSquared());
		eyeZ = (float) (sin(toRadians(90 - tiltAngle)) * distance);
		double r = sqrt(
				up.getX() * up.getX() + up.getY() * up.getY());
		double lateral = distance * cos(toRadians(90-tiltAngle)) / r;
		eyeX = (float) (-up.getX() * lateral + eyeAndTargetX);
		eyeY = (float) (lateral * -up.getY() + eyeAndTargetY);

		eye.set(eyeX, eyeY, eyeZ);
		target.set(eyeAndTargetX, eyeAndTargetY, eyeAndTargetZ);
	}

	private void ensureAnimThread() {
		// The thread and handler are created once and reused by later animations.
		if (animThread == null) {
			animThread = new HandlerThread("Camera Animation Thread");
			animThread.start();
		}

		if (animHandler == null) {
			animHandler = new Handler(animThread.getLooper());
		} else {
			// A new animation always removes the pending frames of the previous one.
			cancelAnimation();
		}
	}

	public com.midaza.gl.geometry.Coordinate getTargetCoordinate() {
		// Maps local target units to map units: local·scale + origin. constrainToBounds and
		// animateCamera go the other way through toLocalX/Y.
		final double x = getTargetX() * this.projection.getScale() + this.projection.getOriginX();
		final double y = getTargetY() * this.projection.getScale() + this.projection.getOriginY();

		return new com.midaza.gl.geometry.Coordinate(x, y);
	}

	/**
	 * 设置放缩系数
	 * @param sf 放缩系数
	 */
	public void setScaleFactor(float sf) {
		this.scaleFactor = sf;
		// The world matrix picks up the new scale only when something next calls
		// updateWorldMatrix.
		updateScaleMatrix();
	}

	/**
	 * 平移视野
	 */
	public void pan(float distanceX, float distanceY) {
		// Drag distances are turned into a world offset using the normalized horizontal up vector,
		// so dragging follows the map's current bearing. Eye and target move by the same offset,
		// which keeps the view direction. The offset is eyeZ·d/(1800·cos tilt). Example: up (0,1),
		// tilt 0, eyeZ 10 and a horizontal drag of 180 move both points by 1 unit in −x.
		if (distanceX != 0 || distanceY != 0) {
			float s = (float) sqrt(getUpX() * getUpX() + getUpY() * getUpY());
			float relativeUpX = -getUpX() / s, relativeUpY = getUpY() / s;
			float translatedDistanceX = relativeUpX * (-distanceY) + relativeUpY * (-distanceX);
			float translatedDistanceY = relativeUpY * (distanceY) + relativeUpX * (-distanceX);
			float eyeX = (float) (getEyeX() + (getEyeZ() * translatedDistanceX)/(1800.0*cos(toRadians(tiltAngle))));
			float eyeY = (float) (getEyeY() + (getEyeZ() * translatedDistanceY)/(1800.0*cos(toRadians(tiltAngle))));
			float eyeZ = getEyeZ();
			float targetX = (float) (getTargetX()  + (getEyeZ() * translatedDistanceX) / (1800.0*cos(toRadians(tiltAngle))));
			float targetY = (float) (getTargetY() + (getEyeZ() * translatedDistanceY) / (1800.0*cos(toRadians(tiltAngle))));
			setEyeAndTarget(eyeX, eyeY, eyeZ, targetX, targetY, getTargetZ());
		}
	}

	/**
	 * 设置相机位置
	 */
	public void setEye(float x, float y, float z) {
		setCamera(x, y, z, getTargetX(), getTargetY(), getTargetZ(), getUpX(), getUpY(), getUpZ());
	}

	/**
	 * 设置相机&目标的位置参数
	 */
	public void setEyeAndTarget(float eyeX, float eyeY, float eyeZ, float targetX, float targetY, float targetZ) {
		setCamera(eyeX, eyeY, eyeZ, targetX, targetY, targetZ, getUpX(), getUpY(), getUpZ());
	}

	public void setCamera(float eyeX, float eyeY, float eyeZ, float targetX, float targetY, float targetZ, float upX, float upY, float upZ) {
		// All three vectors are stored before applyCamera, which may still move eye and target to
		// satisfy the bounds.
		eye.set(eyeX, eyeY, eyeZ);
		target.set(targetX, targetY, targetZ);
		up.set(upX, upY, upZ);

		applyCamera();
	}

	/**
	 * 动画移动到指定的位置
	 * @param update 相机配置器
	 * @param time 耗时[ms]
	 */
	public void animateCamera(CameraUpdate update, int time, final CameraAnimCallback callback) {
		// A null position returns at once without calling either callback.
		CameraPosition position = update.getCameraPosition();
		if(position == null) {
			return ;
		}
		ensureAnimThread();

		// 拆分成步骤. A duration of 0 still takes one frame, so the camera gets there.
		int steps = Math.max(1, (time % MapEngine.ANIMATION_FPS == 0) ? time/MapEngine.ANIMATION_FPS :time/MapEngine.ANIMATION_FPS + 1);

		float deltaX = 0, deltaY = 0;
		double zoomDelta = 0;
		double tiltDelta = 0;
		double bearingDelta = 0;

		// 位置变化
		if(position.target != null) {
			float targetX = (float) projection.toLocalX(position.target.x);
			float targetY = (float) projection.toLocalY(position.target.y);
			deltaX = (targetX - getTargetX()) / steps;
			deltaY = (targetY - getTargetY()) / steps;
		}

		// 缩放变化
		if(position.zoom != -1.0) {
			double distanceSquared = position.zoom * position.zoom;
			zoomDelta = (distanceSquared - getDistanceSquared()) / steps;
		}

		// 移动倾斜变化
		if(position.skewAngle != -1.0) {
			tiltDelta = (position.skewAngle - getTiltAngle()) / steps;
		}

		// 方向角度变化
		if (position.bearing != -1.0) {
			// Takes the shorter way around. Example: going from bearing 350 to 10 gives (10−350) %
			// 360 = −340, which becomes +20, so the camera turns 20° rather than −340°.
			double change = (position.bearing - getBearingAngle()) % 360.0;
			if(change < -180) {
				change = change + 360;
			} else if(change > 180) {
				change = change - 360;
			}

			bearingDelta = change / steps;

		}

		final AnimTask task = new AnimTask(this, new AnimParams(steps, bearingDelta, deltaX, deltaY, zoomDelta, tiltDelta), callback);

		animHandler.post(task);
	}

	/**
	 * 设置地图移动坐标范围, 如果为null, 不添加约束
	 * @param bounds 坐标范围
	 */
	public void setBounds(CameraBounds bounds) {
		// Nothing is re-clamped here; the new bounds apply on the next applyCamera.
		this.bounds = bounds;
		boundsPolygon = null;
	}

	/**
	 * 动画展示某个地图区域
	 * @param imin 地图矩形的一个角点
	 * @param imax 地图矩形的对角点
	 * @param time 动画耗时[ms]
	 * @param minZoom 最小缩放, -1表示不限制
	 * @param callback 动画回调
	 */
	public void animateToBounds(com.midaza.gl.geometry.Coordinate imin, com.midaza.gl.geometry.Coordinate imax, int time, double minZoom, CameraAnimCallback callback) {
		// 计算矩形的最大的一个边长
		final double gap = Math.max(abs(imin.x - imax.x), abs(imin.y - imax.y));

		// 计算缩放级别, 为了美观, 对象转换为绘制长度的0.88
		double resultZoom = gap / this.projection.getScale() * Math.tan(toRadians(65)) * 0.88f;

		// 自适应时间限制
		if(time <= MapEngine.ANIMATION_FPS) {
			// Times of 16 ms or less become one frame.
			time = MapEngine.ANIMATION_FPS;
		}

		animateCamera(CameraUpdateFactory.newTargetZoom(
				new com.midaza.gl.geometry.Coordinate(
						imin.x + (imax.x - imin.x) / 2,
						imin.y + (imax.y - imin.y) / 2
				),
				minZoom != -1.0 ? Math.max(Math.max(resultZoom, minZoom), MapEngine.MINIMUM_ZOOM_LEVEL) : resultZoom),
				time,
				callback
		);
	}

	/**
	 * 可见判断
	 * The far plane distance comes before the near one, the order its callers pass them in.
	 */
	public boolean isInFrustum(Vector3 worldPoint, double radius, float farDistance, float nearDistance, float fieldOfView, float aspectRatio) {
		Vector3 cameraPoint = Vector3.subtract(eye, worldPoint);
		Vector3 cameraNormal = Vector3.normalize(Vector3.subtract(eye, target));
		float cameraDistance = Vector3.dot(cameraPoint, cameraNormal);
		if(cameraDistance > farDistance + radius || cameraDistance < nearDistance - radius) {
			return false;
		}

		// Builds the camera's side and vertical axes from up and the viewing normal. The point's
		// sphere radius then pads each half-angle boundary.
		Vector3 world = Vector3.normalize(up);
		Vector3 axisX = Vector3.cross(world, cameraNormal);
		Vector3 axisY = Vector3.cross(cameraNormal, axisX);

		float fovRadians = 0.5f * (float) toRadians(fieldOfView);
		float fovGradient = (float)tan(fovRadians);
		float fovSecant = (float)(1.0 / cos(fovRadians));
		float aspectSecant = (float)(1.0 / cos((float) atan(fovGradient * aspectRatio)));

		float screenY = Vector3.dot(cameraPoint, axisY);
		float fovRadius = (float)(fovSecant * radius);
		float frustumTop = cameraDistance * fovGradient;
		if (screenY > frustumTop + fovRadius) {
			return false;
		}

		if (screenY < -frustumTop - fovRadius) {
			return false;
		}

		float aspectRadius = (float)(aspectSecant * radius);

		float screenX = Vector3.dot(cameraPoint, axisX);
		float frustumSide = frustumTop * aspectRatio;
		if (screenX > frustumSide + aspectRadius) {
			return false;
		}

		if (screenX < -frustumSide - aspectRadius) {
			return false;
		}

		return true;
	}

	public double getDistanceSquared() {
		return distanceSquared;
	}

	public void zoomBy(float scaleDistance) {
		// 世界坐标系的增量, 按照相机观察角度余弦系数
		double distance = scaleDistance * Math.cos(toRadians(tiltAngle));
		if(distance > getEyeZ()) {
			distance = getEyeZ();
		}

		float eyeZ = (float)(getEyeZ() - distance);
		float eyeX = (float)(getEyeX() - ((getEyeX() - getTargetX()) * distance / getEyeZ()));
		float eyeY = (float)(getEyeY() - (distance * (getEyeY() - getTargetY()) / getEyeZ()));

		// 判断eye的距离, 如果超出范围, 我们缩放到边界值
		float v1 = eyeX - getTargetX(), v2 = eyeY - getTargetY(), v3 = eyeZ;
		double expectDistanceSquared = v1 * v1 + v2 * v2 + v3 * v3;
		// 标记超出距离的eye位置
		double expectDistance = -1;
		// A result outside [0.3, 12] is snapped to the limit, and the eye is rebuilt from tilt and
		// up at exactly that distance.
		if(expectDistanceSquared >= pow(MapEngine.MAXIMUM_ZOOM_LEVEL, 2)) {
			expectDistance = MapEngine.MAXIMUM_ZOOM_LEVEL;
			expectDistanceSquared = pow(expectDistance, 2);
		} else if(expectDistanceSquared <= pow(MapEngine.MINIMUM_ZOOM_LEVEL, 2)) {
			expectDistance = MapEngine.MINIMUM_ZOOM_LEVEL;
			expectDistanceSquared = pow(expectDistance, 2);
		}

		// 缩放距离超出范围, 重新计算各个坐标系分量
		if(expectDistance != -1) {
			eyeZ = (float) (Math.sin(Math.toRadians(90 - tiltAngle)) * expectDistance);
			double r = Math.sqrt(getUpX() * getUpX() + getUpY() * getUpY());
			double lateral = expectDistance * Math.cos(Math.toRadians(90 - tiltAngle)) / r;
			eyeX = (float) (-getUpX() * lateral + getTargetX() );
			eyeY = (float) (lateral * -getUpY() + getTargetY() );
		}

		// 更新参数
		setEye(eyeX, eyeY, eyeZ);
		distanceSquared = expectDistanceSquared;
		updateScaleMatrix();
		updateWorldMatrix();
	}

	public float getUpX() {
		return up.getX();
	}

	public void rotate(float angle) {
		// Turns the up vector by angle degrees about z, then puts the eye back behind the target
		// at the same distance and tilt.
		Vector4 up4 = new Vector4(getUpX(), getUpY(), getUpZ(), 1f);
		Matrix4 matrix = new Matrix4();
		matrix.setRotation(angle, 0, 0, 1);

		Vector4 result = matrix.multiplyVector(up4);

		float up4X = result.getX(), up4Y = result.getY(), up4Z = result.getZ();

		double distance = Math.sqrt(distanceSquared);
		// eyeZ briefly holds the horizontal offset factor; it is replaced with the real height
		// below.
		float eyeZ = (float) (distance * Math.cos(Math.toRadians(90 - tiltAngle)) / Math.sqrt(up4X * up4X + up4Y * up4Y));
		float eyeX = (float) (-up4X * eyeZ + getTargetX());
		float eyeY = (float) (-up4Y * eyeZ + getTargetY());
		eyeZ = (float) (distance*Math.sin(Math.toRadians(90-tiltAngle)));


		setCamera(eyeX, eyeY, eyeZ, getTargetX(), getTargetY(), getTargetZ(), up4X, up4Y, up4Z);
		bearingAngle += angle;
		// A single correction keeps the bearing in [0, 360) for angles under 360 in size.
		if(bearingAngle >= 360) bearingAngle -= 360;
		else if(bearingAngle < 0) bearingAngle += 360;

		// Pre-multiplying stacks each turn onto the earlier ones.
		rotationMatrix = matrix.multiply(rotationMatrix);
		updateWorldMatrix();
	}

	public float getUpY() {
		return up.getY();
	}

	/**
	 * 调整相机的倾斜角度
	 * @param tilt 倾斜角度增量, 结果限制在[0, 60]
	 */
	public void setTilt(float tilt) {
		// tilt is an increment, not an absolute angle; zero leaves everything unchanged.
		if(tilt == 0) {
			return ;
		}

		// Example: tilt 50 plus 20 clamps to 60.
		this.tiltAngle = MathUtils.clamp(this.tiltAngle + tilt, MapEngine.MINIMUM_SKEW_ANGLE, MapEngine.MAXIMUM_SKEW_ANGLE);

		float eyeX = 0.0f;
		float eyeY = 0.0f;
		float eyeZ = 0.0f;


		float distance = (float) Math.sqrt(distanceSquared);

		// 根据倾斜角计算相机位置
		eyeZ = (float) (Math.sin(Math.toRadians(90 - tiltAngle)) * distance);
		double r = Math.sqrt(getUpX() * getUpX() + getUpY() * getUpY());
		double lateral = distance * Math.cos(Math.toRadians(90-tiltAngle)) / r;
		eyeX = (float) (-getUpX() * lateral + getTargetX());
		eyeY = (float) (lateral * -getUpY() + getTargetY());

		setEye(eyeX, eyeY, eyeZ);

		tiltMatrix.setIdentity().rotate(this.tiltAngle, 1, 0, 0);
		updateWorldMatrix();
	}

	public float getUpZ() {
		return up.getZ();
	}

	/**
	 * 相机的实际位置
	 */
	public float getEyeX() {
		return eye.getX();
	}

	public float getEyeY() {
		return eye.getY();
	}

	public float getEyeZ() {
		return eye.getZ();
	}

	/**
	 * Model在世界坐标系中的旋转中心
	 */
	public float getTargetX() {
		return target.getX();
	}

	public float getTargetY() {
		return target.getY();
	}

	public float getTargetZ() {
		return target.getZ();
	}

	public Matrix4 getViewMatrix() {
		return viewMatrix;
	}

	public Matrix4 getWorldMatrix() {
		return worldMatrix;
	}

	public float getTiltAngle() {
		return tiltAngle;
	}

	public double getBearingAngle() {
		return bearingAngle;
	}

	public StyleSet getRenderStyle() {
		return renderStyle;
	}

	public void cancelAnimation() {
		if(animHandler != null) {
			// Drops pending frames only; a frame already posted to the GL thread still runs.
			animHandler.removeCallbacksAndMessages(null);
		}
	}

	public void release() {
		// Clears pending frames and stops the looper; any exception is swallowed.
		try {
			if (animHandler != null) {
				animHandler.removeCallbacksAndMessages(null);
			}

			if (animThread != null) {
				animThread.quit();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Called on whichever thread changed the camera, including the GL thread during animations.
	 */
	public interface CameraListener {
		void onCameraChanged(CameraController controller);
	}
}
