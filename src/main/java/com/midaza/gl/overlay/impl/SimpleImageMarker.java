/*
 * An ImageView usable as an overlay cell, showing a built-in default image or a drawable resource,
 * placed so that its bottom centre sits on the projected map point. The chainable setters return
 * the marker itself. Changes to the coordinate or floor id are read by the controller only at its
 * next refresh.
 */
package com.midaza.gl.overlay.impl;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.view.View;
import android.widget.ImageView;

import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.overlay.OverlayCell;
import com.midaza.gl.util.DensityUtil;

/**
 * 只有单个图片的浮层元素
 *
 */
public class SimpleImageMarker extends ImageView implements OverlayCell {

    /**
     * Stays null after the one-argument constructor, so the controller skips the marker until a
     * coordinate is given.
     */
    private Coordinate coordinate = null;
    private String floorId = "";

    public SimpleImageMarker(Context context) {
        super(context);
        // The default image comes from an encoded string passed to DensityUtil.decodeBitmap;
        // image(resId) replaces it.
        setImageBitmap(DensityUtil.decodeBitmap("iVBORw0KGgoAAAANSUhEUgAAAFsAAACACAMAAABTEeVHAAABZVBMVEUAAAAAAAAAAADwU1MAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAADwU1PwU1PwU1MAAADvUlLvUlLuUlLwU1PwU1ODLS3vUlLrUVHwU1PhTU0AAAAAAAAAAADrUVHoUFDlT0/pUVHwU1PwU1PwU1OiODheICBHGBgaCQnuUlLwU1MAAADlT0/wU1PrUVHwU1PwU1PwU1PjTk7cTEzwU1PwU1POR0fmT0/wU1PIRUW8QUHwU1PjTk7wU1MwEREOBQUAAADwU1PvUlLwU1PkTk7wU1PdTEznUFDZS0vmT0/wU1PVSUnQSEjwU1PiTk7wU1PwU1PiTk6pOjqNMDBqJCTwU1PwU1PwU1MAAADwU1PwU1PwU1PvUlLYS0vAQkLwU1O3Pz+xPT2bNjbwU1PgTU3wU1PwU1PwU1PwU1PqUVHYS0vdTEzKRUXCQ0PhTk6zPj7gTU3gTU2WNDTwU1ONMTGtPDx2KSnwU1NTE43IAAAAdnRSTlMAQD79LTUQOygdFwMJfBcJ+vfx6dVs9PGHSSQNB+3p4N3NpYyBWlFFRDo4LSAdB+Dc2su7tLOvqqibdGthS0MxLikS3dDPycjEwb+3r6WblIyHcl9QSjQhEA0DyMOgnpWPfGZlXVRAJ+PFsq6hlJKFhHhoX0Q5olhBoQAAA6xJREFUaN612IlaEzEUhuGTTltau0gLtmURKSgFBRFBRUTZEXDBBRQFZRHBffdcv9NYwhIYZiZ/3gs4zzyZL2mm5EN2ome0VFocHBp6WOrMLL3oSxNEujtz6xof1lBe/DVOhia7a3N1+XJpl8J7kelnT4NbKyEndzh8qmuZVxTYuJp82vSRgNOvdjrsW+MSBbDUyIF0ZP0/NAfVv0y+7M5zCBnyoaeBQxk6fa9u5zik+T7yNsrhTWfJyxab6O+lk71nM+WT13wnz4bmTxre18DGHtPxBhlglI5TYoTcOOl2GGP1tX6INDLIiDY7wyiFo/uzt8Awn+iwxwz0B//YykILHbDIUL9pX2+OodaS8EiUXFermj3NYBsJqulxGGxG7L3OTkZznkdr273McOu1B59gvDURpaptxmu7GzlLROm3bMEzUW28t8wWbIioukihDYtIC9FogS1YENVFKbENA6K6KB1sQ1GIyym6xTbkhRBxesg2FEV1wafZBsed3UyNbIU7O2FxdkzNxq9JHQ2xDQU521LfcnYn2zDlzo7QiMMWXBcuWrZyDt6QsyeshHJbrsmKlU2/KWfTCOMVu2Qn1MN4A0LuS5psYLhh4YrKiz3cOeFKyE9ttLaKkOc30Sv4ogyLqjPkQt9+6uWS1MlL+DhjzYiqMfUpj3RRzm4mqZuRLtyTs+P03yr6seX1BP/gUxW1JBLyBvRTuORVs6avwCAPhKoE/Y1Zf0nUNs6+lX6G+CKkGB20jOmvoj+26ybmO0eKpeiQbB70E7y/b/bdYVPnu4SUIM0sG3oqpMhZ0lypN77wSC/pGF8RacsXqbvazgbeqBd5rCbjo1W9SN1Nw7TlT5mCivyB0HYkKvJiLe0oeZiFpa274sDS1j0xSZu8pdthaeuaEGnDIj+npw2JXE/b27tgp/ZdlbYfs4C0EZHf19NGRZ57rtL2Kf0hwFeq1EIKKvIBPW1U5M5e2ikKIFv0dSHxStvsJG9Tp3ZAc3yqi/7SDnFdUad2kgL74fPUHqPgXrf7SjsSJwUV+VRFpR3GIx+n9uVWCiWbB6Qd/CRvU6d2aHOwtHUTjvepnSQD371P7RR5CXVdua1fSFCRXxBa2qjIVdopMjR5no/4rNI2dgeXtm4OmLb3deWjSdre15Wc113b8CT/ptIG6T7497PUTDCP4GnrkQ+rtIGa5PD7FZU20t/1mYVNodLGigklSWBxNTpGcM1CpQ2XqlNp48Xl8GiKbGhNjiX8l/0Pjribj0UZfh8AAAAASUVORK5CYII="));
    }

    public SimpleImageMarker(Context context, Coordinate coordinate, String floorId) {
        // Chains to the one-argument constructor, so the default image is set before the
        // coordinate and floor id.
        this(context);
        // 初始化构造
        this.coordinate = coordinate;
        this.floorId = floorId;
    }

    public SimpleImageMarker click(View.OnClickListener l) {
        setOnClickListener(l);
        return this;
    }

    public SimpleImageMarker coordinate(Coordinate coordinate) {
        // The new point is used only when the overlay manager next refreshes, so call its refresh
        // after moving the marker.
        this.coordinate = coordinate;
        return this;
    }

    /**
     * 设置元素所在楼层ID
     *
     * @param floorId 楼层ID
     * @return
     */
    public SimpleImageMarker floorId(String floorId) {
        // The marker is shown only while this id matches the map's current floor id.
        this.floorId = floorId;
        return this;
    }

    @Override
    public String getFloorId() {
        return floorId;
    }

    @Override
    public Coordinate getGeoCoordinate() {
        return coordinate;
    }

    /**
     * 设置元素图片
     *
     * @param resId
     * @return SimpleImageMarker
     */
    public SimpleImageMarker image(@DrawableRes int resId) {
        setImageResource(resId);
        return this;
    }

    /**
     * 元素的定位方法
     * 屏幕坐标系定位,当元素可见时会被调用
     *
     * @param screenCoordinate double[0]:x,double[1]:y
     */
    @Override
    public void position(double[] screenCoordinate) {
        // Anchors the bottom centre: with width 60 and height 80, a point at (500, 800) puts the
        // top-left corner at (470, 720). Before layout the size is 0, so the top-left corner lands
        // on the point itself.
        setX((float) screenCoordinate[0] - getWidth() / 2.0F);
        setY((float) screenCoordinate[1] - getHeight());
    }
}
