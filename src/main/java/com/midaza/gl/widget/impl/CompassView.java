/*
 * Draws a compass image rotated to match the map's current rotation, and a tap animates the map
 * back to a rotation of 0. The map view comes in through refresh, which also asks for a redraw,
 * and onDraw paints nothing until then. onDraw reads the rotation from the map view at draw time.
 * Every redraw request therefore picks up the latest angle: refresh, setCompassImage, and the
 * delayed one after a tap. A default image is loaded in initView and can be replaced with
 * setCompassImage.
 */
package com.midaza.gl.widget.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.midaza.gl.camera.CameraUpdateFactory;
import com.midaza.gl.util.DensityUtil;
import com.midaza.gl.view.MapView;
import com.midaza.gl.widget.ICompassView;

public class CompassView extends View implements ICompassView {
    /**
     * Source of the rotation angle. It is null until refresh is called, and onDraw skips drawing
     * while it is null.
     */
    private MapView mapView = null;
    private Bitmap compassImage;
    private Paint paint = new Paint();
    /**
     * Null until setCompassImage is called. A null source rect makes drawBitmap use the whole
     * bitmap, so the default image is still drawn in full.
     */
    private Rect srcRect;
    /**
     * Reused on every draw instead of allocating a new rect.
     */
    private RectF destRect;
    /**
     * Bound to the main looper, so the delayed redraw in resetRotate runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public CompassView(Context context) {
        super(context);
        initView();
    }

    public CompassView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView();
    }

    public CompassView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initView();
    }

    private void initView() {
        setClickable(true);
        // A tap resets the map rotation to 0 through resetRotate.
        setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                CompassView.this.resetRotate();
            }
        });
        // Created once here; its bounds are set again on each draw.
        this.destRect = new RectF();
        // 默认指南针图片
        this.compassImage = DensityUtil.base64ToBitmap("iVBORw0KGgoAAAANSUhEUgAAAGwAAABsCAYAAACPZlfNAAAABHNCSVQICAgIfAhkiAAADOhJREFUeJztnVtsFNcZx38zu15f1viy3l1sAwGMCYEAJqASIAkJhFZp7lGkSGnaokqV+hBVlWhfaHpRWyWhbaRWfWnVh6pKUlVRG6nBUGiDcUwSSLgEnDg2Jti1TX2315ibL3uZPpzd9Xq9992ZndPkJ628s56Z/Tx/f+d855zvnKMgH5WAG3AAFcHjYqAk+FMBrMFzfYAG3AKmgj+vBl8eYDj4XhqUfBuQBCuwHLgNWAYsAQpz/B3TwABwBegDehFCmxIzClYCrAPWACuAAoO/3wv0ABeBDoRXmgazCGYB7gDuAuoANb/mhPED3cB5oDN4nFfyLVgpcDewGbDn2ZZk3ATOAqeD7/NCvgSrAO4DGpgLEGTBB7QC75KHgMVowUqAB4AtiGJQZvzAOeAdDKznjBLMgij6dgJFBn2nUUwDJ4APgIDeX2aEYEuAx4HFBnxXPhkCDiKaCLqhp2AWYDewQ+fvMRMB4CTQjE4RpV4P0gk8DdTodH+zMwC8CYzn+sZ6VPxrgecQkeDnlUXAJmCUHIuWS8EURBH4MPKF6npgBdYjnktvrm6aK8GswFPAVj4/9VUqKIjutUrgM0RHdFbkQjAb8DVE398XxKYaWIrom8wq9M9WsCLg64ge9S9IjAPhbe1kEUFmI5gNIdayLO6Rc1RV5Tcb1m3Z466qPjbmGdK0rEuhXFKOGCr6lAw9LVPBLIhI0HSe9dLaNRv31dc9sd3hWGPRtLHmMc9ovm2KogLRmfApGdRpmQxjKMATwMoMrtWdHU5H2K6dLmddPm1JwCrEM0w7QMtEsN3AxgyuM4TV9pIloff1pXPvTchGREd4WqQr2Drg3nS/xChqiops7sJCZ+h4sa3QVWWzGT1inQ47EQO3KZOOYC4ydGOjeKLGXatE2KcqivrIYnd1Pm1KggI8CVSlekGqglkRfYO5ToDJKXdXVNZGf3av02HmYhFE0+hpUgwAUxXsQUTjz9RsKFu0QJz1ZWULRDQhtcCuVE5MRbBlwLaszDGIFaUlC8RZZS82u4eF2EEKTpFMMAvwGCaut0KssdtLKgsKFowQVNlsjhXFxTKMcqvAIyR51skE247IsjU9D9csjulJCvBYrVuGYhFEaXZXohMSCVaKyGySgu2V5XFF2eYwfeARyR5EslJMEgm2C5NHhZGsjRFwhH9XapfFw2Ausywm8QSrRIyYSsOKkvi9Givtdpk8DEQaYMwR+3iC7USivMHtDkdFicUStxgps1oXNZSVLTLSpiyxEKc6iiVYOSbuK4zFnsXOpEXeV6vdsnnZJkRuyDxiCXY3EnkXwNby8qRibE0QlJgUC/Cl6A+jBbMiWd0FUG9PHlSsKS2VzcMgRkp7tGBrSRBSmhGrqirL7cVJBVteUlyrqmaZxZQydqJ686P/goSNNjOy21nlLFRVW7Lzii2WovsrKx1G2JRjNkceRApWikgSkYo9LmfKRd0ed5WMxeJKIubORQq2DvPMfEyZTRWpBxN3lVfIFniA0GRt5EEIKfMKV9sX9tDHPXeRdA3oEGFtQoLZMGEGVDJKrVZLbXFRyuN0y4qLq4us8kUeREzODxm/HAnz4R9yuxZbFSXlNmOBqhR8xeV26WmTThQQdKhIwaTjfldV2nXSLqdDxnoMRAJqWDBTZe+mysbysrTrpIbysqV62GIAy0AIpiJyCqSjPkEPfTxWpdArYlJqAUVFJOmbOXcvJouLimzuQpsz+ZnzqS0qdFfabNLV14ixyUoVSVIAonm02l2jKkr6qc7mz1VMhNuK8DDp+G7dyu0LPly+AmXzFnAF/wdHRtA+Ogt98ydA7qtfcc/rV/77hhF25pgqK2J0WSr21det3lBWenv4gyVLUb79HZRNC7tClb3fQjt/Du2Pf4ChQQAaysvv2H/76jUvX/qs0zCjc0NFaMETabxslb24+I2tW/YWqKqod+9cj/qzF1Fuuy3uNUpNLcoDu9A6OmBMzD7a5qio+8uV/o8mfT7TLrUXg5sqkg2n/Hr9uh0lFksxAC436g9/DPYU1hUrXYS6/wVwijilxGIpeWXDnQuLVXNjVxGreEqBTVWVPW5XuNxTvrEXStJYBK6sHOW5b4YPv+yu2mxVVdMnyUZQrCLR2k9P11bX2i0WoVB5Bcq9O9O+h7LzAagQ1XaZ1Vr6eI1LpoixWEWiPsRtjsrww1U2bIT0o3pQVZT168OH91Q4ZFoDS5FKMKetcK78c2XRh+ue08hZbCvNxiaDsUk11DDj989FdIEslrvweufeBxRTLTOQDBUTryAdzeD01PXwwchI5jcanbt2YHr6eoIzzcasVIJ9ePVa+ElrrRfAn4HpPh9a2yfhw3fHPIM5Mc4gVGAm30akyj+HR0YmvN5JAG7dRGs+nvY9tOYmuHEDAM+sd+Lo2JjZ1vFIxJSKydZlT4QvENCODA+fDR1rr78K42Op32B8DO21P4cPDw8NnQtkUxcazy0VscWFNPygrfP0Va/3GgCTVwn8/CepiebxiHOviyrrqtc7+f22i6f1tFUHblkQ6QHSrBx60+fzj3u9g4/W1jQomqYwOYl24h2orES5bfnCtlkggNbSjParl2B4GABNVbXnW9v+esozMWH8X5AV/1EQ01oezLcl6fLej154anvHJxvxRyyMVulAadgE1cH29eAg2setMOGZO8di5eQd6y7c9+LLbxlrcU542wrI9l8GwJ8GBs/t+OkvNmq/fQU8QUEmPGjvJAhEqpwo39vH7w/88mz8k0yNR0GscPN8vi1JF5fLVTA0NLRfnZlRtMZ/oB17e177ah4OB8pDD6M89iT+goJAVVXVy5OTk9I0ZyL4nRWxiLAPibqoAEZHR73Dw8OjNTU1buWZZ1GeeRa6u9B6e0QQ4vOLeq1uFayqh2D+6MCVK8OSijULTFgRCy0OImGq2+XLl/tramrmclLqVgmBEl+j60YAOjIIaKG+xL58WpIpra2taT/81tbWfj1sMYA+mEsklVKwEydOpP3wm5ubZfWweYL1YILNzNLlyJEjI740cjK8Xq/36NGjWfQa5w0fwbXvQ4LNIKGX3bhxw9/f3z+c6vl9fX2Ds7OzUg2nBOlFBB3z5ofJlvIFQGdnZ8rF4qVLl2Stvy6F3kQK1k4Odi4wmgsXLqRcJ509e1bG+ktDrMANzBfsGhIWi8eOHUvZa5qammQUrAe4ETqIThE4b6gpOaC5uXl8ZmYm6Zje1NTUVEtLiyfZeSZknibRgn2K2CJQGnw+n9bb25vUc3p6emT0rilEVRUmWjAvEnpZZ2dnUjE6OjpkDDjOE5XCEStrypDNN3PJmTNnkoohYcDhBz6M/jCWYJNERCUycPTo0aRiNDY2yuZhnyC0mEe8vMQWJPKyM2fOTF6/fj3u7uWTk5PX2trabsT7vQkJILYaXkA8wcaAj3UzRwd6enrielB3d7dsxeEFIGZEmyjz9zgiCJGC9vb2uKK0t7fLVBxOI559TBIJdg14L+fm6MTp06fjinLq1CmZPOw4EQ3laJLl1r+PDnsR68Hhw4djiqJpGo2NjbIINggkzDdJJpgPaESCPsbOzs5bHo/navTnY2Nj4319fTJ0BmjAIZIEe6nMXukhiepmobu7e0Gx2NXVJUv99QGQ1NZUpxv9G7Hrt6lpa2tb8Ae3tbXJUBz2A8dSOTFVwbzAm5g8ajx58uQCcTJJIzCYKeBvpDjin86EviFEGWtaDh48OBgIBML1bSAQCBw6dGgonzYlQQPeAhbUvfFIdwZmKzH6t8zC8PDw7MjISHhmxMDAwMjExISZcxDfBy6mc0EmU2b/hYnTCSKDjK6uLjPXX51AU7oXZSJYAPg7cCWDa3WnpaWlO/S+qanpcj5tSUAv4hmm3VzKZlGRImAvJpuqpKoqBw4caPD7/dr+/fvN2B/aD7xGhgPF2a4CU4LY4l7W1aqNZgAhVsaTKLPdFMcLtCFWy5RmgbE80UcWnhUiF7sY+REDng5AplVljKQDeINgMmg25GrbKQ0RntqQcBaMzpxE9MfmJBU+1/uEdSG6sOqRbL6ZDkwjeody2m7VY2O3UUQRsIwYO8x9ThgAXkWHpo9eO/FNIXpFiggu363T95gNDeFRb6LT+idGPMiViN3W/9+jyHHgIMFpQXph1H9+AXBP8CXdGvlJmEWkUpzEgHW7jC6qyoHdwAYk3KssigAis+w4Iv/FEPJVtzgRu4HLuMlcANHubEGkAxpKvoOBSmAb0ID51x6eRuQLfkAa41e5Jt+ChbABdyI26FyKeezSEKH5RwivyvuIu1keTCTlCPHWINpyRheZAYRIFxHtybx5UyzMKFgkRYjtBFcgPK+G3Lcd/Yh8wL7gqwcTz5Ezu2DRWBABixuoAioQHlkSfNkQ2zZFMoMIvW8FX5OIBdHGgZHgT2mWvPgf3949RIIxnucAAAAASUVORK5CYII=\n");
        this.paint.setAntiAlias(true);
        // Requests a first draw, which paints nothing until refresh supplies a map view.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (this.mapView != null && this.compassImage != null) {
            double rotate = this.mapView.getRotate();
            // save and restore keep the rotation from affecting later drawing on this canvas.
            canvas.save();
            // The pivot is the view's centre, found by integer halving, so a 201-pixel-wide view
            // pivots at x = 100.
            canvas.rotate((float) rotate, (float) (getWidth() / 2), (float) (getHeight() / 2));
            // The image is stretched to fill the whole view, whatever its own size or aspect
            // ratio.
            this.destRect.set(0.0f, 0.0f, (float) getWidth(), (float) getHeight());
            canvas.drawBitmap(this.compassImage, this.srcRect, this.destRect, this.paint);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // super.onTouchEvent clicks the clickable view on ACTION_UP: one tap, one click.
        return super.onTouchEvent(motionEvent);
    }

    /**
     * Stores the map view whose rotation onDraw reads; passing null stops drawing. postInvalidate
     * may be called from any thread.
     */
    @Override
    public void refresh(MapView mapView) {
        this.mapView = mapView;
        postInvalidate();
    }

    /**
     * Animates the camera to rotation 0, then redraws once 100 ms later so the image shows
     * whatever rotation the map has reached by then. It does nothing when no map view is set. Any
     * later redraws depend on refresh calls.
     */
    public void resetRotate() {
        if (this.mapView != null) {
            this.mapView.animateCamera(CameraUpdateFactory.rotation(0.0d));
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CompassView.this.postInvalidate();
                }
            }, 100);
        }
    }

    /**
     * Replaces the image and sizes srcRect to cover all of it, for example (0, 0, 64, 64) for a
     * 64-pixel square bitmap. The bitmap must be non-null, since its width and height are read
     * here.
     */
    @Override
    public void setCompassImage(Bitmap bitmap) {
        this.compassImage = bitmap;
        this.srcRect = new Rect(0, 0, this.compassImage.getWidth(), this.compassImage.getHeight());
        postInvalidate();
    }

    /**
     * Uses GONE rather than INVISIBLE, so a disabled compass also gives up its layout space.
     */
    @Override
    public void setEnable(boolean enable) {
        setVisibility(enable ? VISIBLE : GONE);
    }
}
