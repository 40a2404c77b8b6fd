/*
 * Describes a camera move that can be turned into a CameraPosition, which may be null.
 */
package com.midaza.gl.camera;

import android.support.annotation.Nullable;

/**
 * 相机移动描述，表示相机的移动描述。应该通过CameraUpdateFactory创建相机描述类
 *
 * @see CameraUpdateFactory CameraUpdateFactory
 */
public interface CameraUpdate {
    @Nullable
    CameraPosition getCameraPosition();
}
