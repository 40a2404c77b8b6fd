package com.midaza.gl.camera;

import android.support.annotation.NonNull;

import com.midaza.gl.MapEngine;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.util.MathUtils;

/**
 * 为控制相机的移动工厂方法类
 * see CameraPosition
 */
public final class CameraUpdateFactory {


    /**
     * 通过指定的CameraPosition 生成相机移动描述实例
     *
     * @param cameraPosition 新的相机状态
     * @return 相机移动描述实例
     */
    public static CameraUpdate newCameraPosition(@NonNull CameraPosition cameraPosition) {
        return new CameraUpdateImpl(cameraPosition.bearing, cameraPosition.target, cameraPosition.skewAngle,cameraPosition.zoom);
    }

    /**
     * 通过指定的target 生成相机移动描述实例
     *
     * @param coordinate 新的相机中心点位置
     * @return 相机移动描述实例
     */
    public static CameraUpdate newTarget(@NonNull Coordinate coordinate) {
        // Only the target changes; -1 leaves bearing, skew and zoom as they are.
        return new CameraUpdateImpl(-1, coordinate, -1,-1);
    }

    /**
     * 通过指定的target和zoomLevel生成相机移动描述实例
     *
     * @param coordinate 新的相机中心点位置
     * @param zoomLevel  期望的相机缩放等级
     * @return 相机移动描述实例
     */
    public static CameraUpdate newTargetZoom(@NonNull Coordinate coordinate, double zoomLevel, double skew, double bearing) {
        // Skew outside 0 to 60 falls back to -1, and zoom is clamped to 0.3 to 12.
        return new CameraUpdateImpl(bearing, coordinate, skew, zoomLevel);
    }

    /**
     * 通过指定的target和zoomLevel生成相机移动描述实例
     *
     * @param coordinate 新的相机中心点位置
     * @param zoomLevel  期望的相机缩放等级
     * @return 相机移动描述实例
     */
    public static CameraUpdate newTargetZoom(@NonNull Coordinate coordinate, double zoomLevel) {
        return new CameraUpdateImpl(-1, coordinate, -1, zoomLevel);
    }

    /**
     * 生成一个仅会改变缩放级别的相机描述实例
     *
     * @param zoomLevel 期望的相机缩放等级
     * @return 相机移动描述实例
     */
    public static CameraUpdate zoom(double zoomLevel) {
        return new CameraUpdateImpl(-1, null, -1, zoomLevel);
    }

    /**
     * 生成一个仅会改变倾斜角度的相机描述实例
     *
     * @param skewAngle 期望的相机倾斜角度
     * @return 相机移动描述实例
     */
    public static CameraUpdate skewAngle(double skewAngle) {
        return new CameraUpdateImpl(-1, null, skewAngle, -1);
    }

    /**
     * 生成一个仅会改变旋转角度的相机描述实例
     *
     * @param bearing 相机旋转角度
     * @return 相机移动描述实例
     */
    public static CameraUpdate rotation(double bearing) {
        return new CameraUpdateImpl(bearing, null, -1, -1);
    }

    /**
     * Stores a requested change; the constructor normalises skew and zoom.
     */
    static final class CameraUpdateImpl implements CameraUpdate {
        private final double bearing;
        private final Coordinate target;
        private final double skewAngle;
        private final double zoom;

        /**
         * 构建CameraUpdate，当任一值为-1时表示不改变该值
         * @param bearing 角度
         * @param target 目标
         * @param skewAngle 倾斜角度
         * @param zoom 缩放级别
         */
        CameraUpdateImpl(double bearing, Coordinate target, double skewAngle, double zoom) {
            this.bearing = bearing;
            this.target = target;
            // An out-of-range skew such as 75 becomes -1, meaning unchanged, rather than being
            // clamped.
            this.skewAngle = MathUtils.valueInRangeOr(skewAngle, -1, MapEngine.MINIMUM_SKEW_ANGLE, MapEngine.MAXIMUM_SKEW_ANGLE);
            // The -1 sentinel is kept as is; other values are clamped, so 20 becomes 12 and 0.1
            // becomes 0.3.
            this.zoom = zoom == -1 ? zoom : MathUtils.clamp(zoom, MapEngine.MINIMUM_ZOOM_LEVEL, MapEngine.MAXIMUM_ZOOM_LEVEL);
        }

        public Coordinate getTarget() {
            return target;
        }

        public double getBearing() {
            return bearing;
        }

        public double getZoom() {
            return zoom;
        }

        public double getSkewAngle() {
            return skewAngle;
        }

        @Override
        public CameraPosition getCameraPosition() {
            return new CameraPosition.Builder(this).build();
        }

    }
}
