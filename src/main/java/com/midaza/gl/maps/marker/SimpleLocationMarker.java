/*
 * An ImageView that marks a location on the map as an overlay cell: the map reads its floor id and
 * coordinate through getFloorId and getGeoCoordinate, then places it on screen with position. The
 * coordinate changes either at once (update, updateFloor, updateCoordinate) or smoothly through
 * animTo, which runs a 0-to-1 ValueAnimator, passes each fraction to WGS84Evaluator, and writes
 * the result back into geoCoordinate. The animator field is shared by update and animTo, and each
 * cancels any running animation before changing the position. An optional listener receives every
 * animated coordinate, so the map can follow the marker.
 */
package com.midaza.gl.maps.marker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.midaza.gl.animation.WGS84Evaluator;
import com.midaza.gl.util.DensityUtil;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.overlay.OverlayCell;

/**
 * 定位Marker，支持动画
 */
public class SimpleLocationMarker extends ImageView implements OverlayCell {
    /**
     * Empty when built with the one-argument constructor; update and updateFloor store any value,
     * null included, without checks.
     */
    protected String floorId;
    /**
     * Null until first set; animTo treats null as having no start point and jumps straight to the
     * target.
     */
    protected Coordinate geoCoordinate;
    /**
     * Holds the latest animation only; animTo replaces it after cancelling the old one.
     */
    private ValueAnimator animator;
    protected WGS84Evaluator evaluator = new WGS84Evaluator();
    /**
     * While null, animation frames still move the marker but nobody is notified.
     */
    private OnLocationMarkAnimListener animListener = null;
    /**
     * Decoded by DensityUtil.decodeBitmap in the constructor, so each new marker decodes it again.
     */
    private final String iconData = "iVBORw0KGgoAAAANSUhEUgAAAJAAAACQCAMAAADQmBKKAAACTFBMVEVQm/cAAABzvf1zu/10vPxutvxxuvtbp/x0vfxzu/xuuP0+lu5stfxtt/twuPtstf0cfORyvftps/xqs/xNnPhZpvtmsftwufs4jvdgrfxkrv1irf1lsPtcqPxeqfxzuf1rs/xdqf1fq/xirfxMnPZBiuxkr/xvuv1SoPxvuP1Hl/NWo/tKmfdaofdxufxDkvBBmOn9/v9Wo/1KmfZKk+5ipvlKmPhJmfdToPtFkvlMmvVKmfZKl/RHlvFVofxVnvf9/v9mr/1Nmvh3tvlNm/hzvf1ru/1Wovtjrvxwuf1zvv3y+P/7/f/m8f3e7P3D3v1zvfyIvPlIlPZIl/Nrt/dvufpwuv10vv3l8P9Wo/xzvf1zvfxRn/lPnvhrtf5QnftQnvxnsftyvPxzvv1SofpTofpHlvVxuvlrtP1xu/twu/uLvvz5+/1Wofz0+v3u9v3t9vzs9f1nsvu62P1Ypvpir/yTwvlQn/pZpflzuvtAmfX0+f3A3P3Q5f5mqvxgrPxSn/xeqfthrPtjrvpTofpVovprtPxgqvxmsfuo0Ptfq/tzu/xwu/lhrPxbp/xlsPtttv3e7f7R5f6u0vy01f2Xxft2s/1pq/xdpfthp/xapPxOnPtPnfxSofxdqP1VovpSoPtVpPydyP3N4/3L4fvM4/2x1vqozfpyvvpzv/11v//z+P5yuv3///9Qnv3B3P6gy/7b6/5bpP39/v/t9f/i7/7M4/7F3v692v6Rwv2Auf1qrf1hp/1fpv1VoP1Sn/2OwP5oq/1nq/2NwP6/VkVbAAAArXRSTlNAAIWNiqWX1YeSogaqqJqsAo+0sj3ZuJ0Ex7/EutLNla/PysI7Cr2e5p4e3SpDlREM/N4wCEU4LuIONTIcFeJB97w6TUKPDN/CnIP+77elfmJVKCUdFZl//t17WUpHsO3quXNqYk80Ja6SPe/q6OLKx8aEdm5lWllWQRnX9vXqya+nmo+Jfnp5b2dcUy64tq6N+fj18vHu7u3n5uTSzMbDn5ONiYmIb2c5NBjYPHYvRq0AAAiOSURBVHja3NGxagMhGMDxnOnQ4mI2HyBZQocMLl171MHJ4RNBN6UIt2e4F+hy9yBJ6ENWuAwOx0HOr1D6XxT9hh98m+aP9d9AjIqcvCdylDUVVYAYPUgDYz94HUNwVrkQovZDP4KRh2UWOogJaVLvoyNzKRd9n4wUsyh8EDuZ1PmgyGIq+C6Z04wJGSRMamOBWUTFNhnRFGGDeF6UtuSBrM7L480UNojfrt6Rh3P+euO/AKJw0VaRFSmrL0CRQRS6grOC1AFFBDGTOaSqTDIMCyRH70htyvlRooA4tEERhFRogdeD3r6jfUbKxk5WghgM7gkxNwCrATHQZIsa0cDWg/hxf97uPnZT01leZ7/uFU/lxPa8P/K1IPH6vvn8epnrh5U6eEkYDOM4/oNYUCsTezGIQKFpGKKDhtJMItmhrgWdmtBBqetQ3FUFFSH0T246nc/m3rk5P4e9e5/3HXxP+7WdRDZqoVFU9gtSqgzQpvMMVVqyliU6IsixZ3w01QBWze0TJLcZLPokc3wwmYkOC2vL0YNkFTbTSBCfS3SXCO/TMGFT5ahBZQkrWrd0Rb1ZnA0Zk7lz7rla6mpYkcrRgsoMjq9RoXBnsR9Ldw46to/W63pMPh59wcHKUYJkCcR0fnoQ8ykISQ4flKuA0iYF4QAKEw1UJRc2SKnBrWUI57EJRgtuNSU4iP5/PLqJs9gSXXiwqhImSCwyeGlj4SImYazBixXF3UHJ+wa2mcPsWvPH1sxuNFfLAhlRQxPbGvfJnUF1FX46wmUsQgd+1PquIPmBwY9uZFMxzAwdftiDHBwkvkvwZw5Saa7vdLDUwIQ/6V0MCko+VcDTmd2E8m1zzWYd8FSekgFBjzVw6cN03s/LwubVetjIjfRQB1ftkR8kfkjgeu7189d7yfd74JM+RG5QXUWQ8d/tq+XWzdp7x6/u/T+nc8+aMBDHcfy3dXDJcEKkWOjDgdhAmgpVS9pBAh0cuzQQSYfYJbgVhGKtLUqnCn1+fvAFOOkLbDQk0ajJnZ/jcrn7L9+7W0TZP1gURCWCKMbN5uoSNm8MRCESnR8kqiVEs7qpJdxZiFbKinODijnE0DqpjbGrjcDVgidPqqMhRq44L0hQtxDHuF7jdm0gzpYqzAkq5hHP+lnn9GMhXr44GySoBPG0dppTW0M8ogozQTt5sDC6K1y6Bljkd8JBwgUBEyu94kqOVvCfdLa3RtxR2gITciGEgqgENlovyWjb2T0NbCQaCpJLYFT93fbp3qnr/pPDn/9WwagkTweJWbDSzvXdkaNd11HAe/JO/VwDq6w4FURzYFb5K3gO3a8vuIwnfxUwy9GpIJmAXf0746t9vNtPlydlRSmfXD7Z7x+1YPZdBztyMBmUOAaHSqfg5TTtxnDQ9w2GDbvpJRU6FXA4TkwE0TPwqLYyp45a8/le6Yco98/N2miaaVXB44xOBMkEXKwv0zTf7Ac3J0R5sN+c8ZcFLkQOgkQVfIz2p/n6WO4vUH58NT/bBvhkRT8oIYFTvfXSUPoLKY2XVh2cpIQfRPfA6Z+5skdRGAzCcHqbFBYeIJbBQlQ0iIKlJkGrHEL8QbARD7DXcFm2+vJ90ZjE/Lsn22IyQcSwjNU+J3h4Z96ZzukIPlVGx1NHItJtopDckoio31v2B9sPVSLSkkEIzjSF0V5/zGfqeH4Q+J4zfcxI34/eWSLpnRWaGGOGXCwuwihJ0yQKBbcuDBkbE/ISoZBGXCBzxhCX57FdEufcZcjMJK6RhkJNRSIxXzPkKu6Z/UB2F1eGrOcSCaVZCPWJAX2VA3NuZ/uJ880ph/ZJjKgPQvKQGNChzAd8no3KjA7EiIYyCNFKpprYMFeAz7ORcLFppkqrGQg1FrSJ6dgvfrdf8sOxazptZosGCPVonV8ywMqz10JZbjFgSWt+rxBqSxR2ODEe2xXEHGe2Ix3HdiGkka60gfdZ2JUIvNkGSUgDodqAJLTByofVQiFWf0Pa6kENhLqkkq0Y4EXVQpHHgBVJqFsIKSQhfBt+Ui2U+Pg+SEJKIVQnCeGZDtJqoTTAY00Sqv9Xod9yziW3bRiKovRYEw444ALICSFBLFTJ0A8S7Kk/iLKHjoJ8ECADdwXZR5BJd5FurIFRgC1sN73SE0EgZwUX4kfk470vuCELblKHtuyD2xjD+3UE93MN7fgR3AEtuCNscIf8adegt7+vQW8E1yDKi+LPaRfFUK/SwRUbgivHjClYvT78u2D18Dq6YOUmEUL+vO0v6+m3zzmbUNKTDYNJnnabS3o2u6eEwRh5UhaG6Nb7u/7s57nbrzsGI9KTwjlKfvXy/bRw/uPlKmcj+KbPPC3gkvbbmy9/qLnZ7k/k4E8Lbsxwknz9uLu/3fT95vZ+97jOEzYO0V56nsLpuuRI17HxZBp4wPOBkcATpwdWKfAI7INYA8/kHhAHDhgJPLC0gNXCA6LhgBnFA8sSsOt4QDUcMDR5ICsBy5cHVkYCprj5EbEGbIMeqFrAWEkFbKx01lPv1CVgzvVA0XDAvjw/aogAgzcxuMHb/0qrWiAk4IGV4UCMYn5EHAFBE3rwoImL4nih/gqGlegBw0qOUrHZUSUYeJsZkcKRwFlRKRyanHUeFXZkrJQeIFbqbT8SSz0+mkwPHk12SFMJRoyo8PC2g7eZYqSorOWTOhLYoSBdXYOd2iIhajJF93maaHoTCV5eV4Jm9lyXnKTNRtTGK4rF1UZknVGsydTU0TKWslWLLM1STNkKTSmJm9lw2zhJqJzG8hna/XB7iBWDUfHBySER5OA6NZnA7l0m1YAcvGWU1KnbBT5e56mWCwy2gIl0auKCfUARm1RHCwAnCEceRdWKnUXVRzFygeME4fB3VbY1Q5zVVaGEUEVVZ/FgWvuuBZg2xK3rOJdSRr+RUnL+31o+R3M/en4BmndPuBWI9QkAAAAASUVORK5CYII=";

    public SimpleLocationMarker(Context context) {
        this(context, "");
    }
    public SimpleLocationMarker(Context context, String floorId) {
        super(context);
        this.floorId = floorId;
        // The icon is fixed at construction; no other method in this class sets the image.
        setImageBitmap(DensityUtil.decodeBitmap(iconData));
    }

    @Override
    public String getFloorId() {
        return this.floorId;
    }

    @Override
    public Coordinate getGeoCoordinate() {
        return geoCoordinate;
    }

    @Override
    public void position(double[] point) {
        // Centres the view on the screen point, where point[0] is x and point[1] is y: for point
        // (300, 500) and a 40x40 view, X becomes 280 and Y 480. Before layout, width and height
        // are 0, so the top-left corner sits on the point.
        setX((float) point[0] - getWidth() / 2.0f);
        setY((float) point[1] - getHeight() / 2.0f);
    }

    /**
     * 定位更新
     * @param floorId 楼层id
     * @param geoCoordinate 经纬度
     */
    public void update(String floorId, Coordinate geoCoordinate) {
        // Sets both fields without animating; a running animation is stopped first, so its next
        // frame does not overwrite geoCoordinate.
        if (animator != null) {
            animator.cancel();
        }
        this.floorId = floorId;
        this.geoCoordinate = geoCoordinate;
    }

    /**
     * 更新定位点楼层
     * @param floorId 楼层id
     */
    public void updateFloor(String floorId) {
        // Unlike update, this leaves a running animation alone, which keeps moving the coordinate.
        this.floorId = floorId;
    }

    /**
     * 更新定位点坐标
     * @param coordinate 经纬度
     */
    public void updateCoordinate(Coordinate coordinate) {
        // Does not cancel a running animation, so the animation's next frame replaces this value.
        this.geoCoordinate = coordinate;
    }

    /**
     * 设置回调。如果需要地图跟着动画移动，则设置监听回调
     * @param listener 回调接口
     */
    public void setOnLocationMarkAnimListener(OnLocationMarkAnimListener listener) {
        // Read again on every frame, so a listener set or cleared mid-animation takes effect on
        // the next frame.
        this.animListener = listener;
    }

    /**
     * <p>定位点动画。</p>
     *
     * <p>通过动画的方式把标记点动画到目标位置</p>
     * <p>该方法依赖{@link WGS84Evaluator}经纬度版估值器，</p>
     *
     * @param targetCoordinate 目标位置
     * @param duration 动画时间
     *
     */
    public void animTo(final Coordinate targetCoordinate, long duration) {
        // With no current position there is nothing to interpolate from; the target is set at once
        // and the listener gets no frame.
        if (this.geoCoordinate == null) {
            updateCoordinate(targetCoordinate);
            return;
        }
        // The start point is taken before the old animation is cancelled, so a new animation
        // begins where the previous one had got to.
        final Coordinate startCoordinate = new Coordinate(this.geoCoordinate);
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0, 1);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // With the linear interpolator the fraction equals elapsed time over duration: for
                // a 1000 ms animation, 250 ms in gives 0.25.
                Coordinate coordinate = evaluator.evaluate(animation.getAnimatedFraction(), startCoordinate, targetCoordinate);
                updateCoordinate(coordinate);
                if (animListener != null) {
                    animListener.onAnimFrame(coordinate);
                }
            }
        });
        // Duration is in milliseconds, as ValueAnimator expects.
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }

    /**
     * Implement this to follow the marker while it animates, for example to keep the map centred
     * on it.
     */
    public interface OnLocationMarkAnimListener {
        /**
         * 位置更新回调接口
         * @param coordinate 经纬度
         */
        void onAnimFrame(Coordinate coordinate);
    }
}
