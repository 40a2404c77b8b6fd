/*
 * Places Android views on a map at geographic points, keeping each one over its spot and hiding it
 * when it is off the current floor or outside the container. Every change to the cell list and
 * every refresh runs on one private worker thread, so the list is only touched there. Adding,
 * removing, showing and positioning views is handed back to the main thread. addCell and
 * removeCell return at once and do their work later, while refresh coalesces requests into one
 * queued RefreshTask that projects each cell's coordinate to the screen. setContainer must be
 * called before cells are added or removed.
 */
package com.midaza.gl.overlay;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.util.StringUtils;
import com.midaza.gl.view.MapView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 浮层管理器实现类
 *
 */
public class OverlayController implements OverlayManager<ViewGroup> {
    private static String TAG = OverlayController.class.getName();

    /**
     * Parent of every cell view; addCell and removeCell throw until setContainer has given it a
     * value.
     */
    private ViewGroup container;
    /**
     * Container rectangle in its parent's coordinates, taken by the first RefreshTask that finds
     * it laid out; a projected point outside it hides its view.
     */
    private Rect bounds;
    private final Handler mainHandler;
    private HandlerThread thread;
    private MapView mapView;
    private Handler workHandler;
    /**
     * Volatile because destroy may run on any thread, including the finalizer, while refresh reads
     * the flag.
     */
    private volatile boolean running = false;
    /**
     * Cells are held weakly so a view dropped elsewhere can be collected; RefreshTask prunes the
     * cleared entries.
     */
    private final List<WeakReference<OverlayCell>> cells = new ArrayList<>();
    /**
     * One shared instance, so removeCallbacks in refresh can find and drop a pending copy.
     */
    private RefreshTask refreshTask;

    /**
     * 浮层控制器构造器
     *
     * @param mapView 地图视图
     */
    public OverlayController(MapView mapView) {
        this.mapView = mapView;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.thread = new HandlerThread("OverlayControllerThread");
        this.running = true;
        this.refreshTask = new RefreshTask(this);
        // The thread must be started before getLooper, which waits until the looper exists.
        this.thread.start();
        this.workHandler = new Handler(this.thread.getLooper());
    }

    /**
     * Wraps a cell so that list lookups match by the cell's own equals rather than by reference,
     * letting a fresh wrapper find the stored one; a cleared wrapper equals nothing and hashes by
     * identity.
     */
    private WeakReference<OverlayCell> weakRef(OverlayCell cell) {
        return new WeakReference<OverlayCell>(cell) {
            @Override
            public boolean equals(Object o) {
                if (get() != null && o instanceof WeakReference) {
                    WeakReference<OverlayCell> weakReference = (WeakReference<OverlayCell>) o;
                    return get().equals(weakReference.get());
                }
                return false;
            }

            @Override
            public int hashCode() {
                return get() == null ? super.hashCode() : get().hashCode();
            }
        };
    }

    private void checkContainer() {
        if (container == null) {
            throw new IllegalArgumentException("Container is null.Try call method<init>.");
        }
    }

    @Override
    public int addCell(final OverlayCell cell) {
        // Only cells that are also Views can be shown; anything else gets -1 and no work is
        // queued.
        if (!(cell instanceof View)) {
            return -1;
        }
        checkContainer();
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                WeakReference<OverlayCell> weakCell = weakRef(cell);
                // A cell already listed only triggers a refresh, so its view is never added twice.
                if (cells.contains(weakCell)) {
                    refresh();
                    return;
                }
                cells.add(weakCell);

                final View view = (View) cell;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The view starts invisible and the following refresh decides whether
                            // to show it; an exception from addView, such as the view already
                            // having a parent, is swallowed and the cell stays listed.
                            container.addView(view);
                            view.setVisibility(View.INVISIBLE);
                            refresh();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });
        // 0 means the work is queued: the view appears only after both handler posts have run.
        return 0;
    }

    @Override
    public void refresh() {
        if (!running || container == null) {
            return;
        }
        // Dropping the pending task first means a burst of calls leaves one refresh in the queue;
        // a task already running is not affected, and one more is queued.
        workHandler.removeCallbacks(refreshTask);
        workHandler.post(refreshTask);
    }

    @Override
    public void setContainer(ViewGroup container) {
        // The container must be non-null, since its background is set at once.
        this.container = container;
        //ViewGroup设置透明
        this.container.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public int removeCell(final OverlayCell cell) {
        if (cell == null || !(cell instanceof View)) {
            return -1;
        }
        checkContainer();
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                WeakReference<OverlayCell> weakCell = weakRef(cell);
                // A cell that was never added, or is already removed, is ignored and the container
                // is left alone.
                if (!cells.contains(weakCell)) {
                    return;
                }
                cells.remove(weakCell);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        container.removeView((View) cell);
                    }
                });
            }
        });
        return 0;
    }

    @Override
    public void destroy() {
        // After this, refresh returns at once and the worker looper stops, so work posted later
        // does not run; views already in the container stay there.
        running = false;
        try {
            thread.quit();
        } catch (Exception e) {
        }
    }

    @Override
    public int removeAll() {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cells.size() == 0) {
                    return;
                }
                Iterator<WeakReference<OverlayCell>> it = cells.iterator();
                while (it.hasNext()) {
                    final OverlayCell cell = it.next().get();
                    // Only live cells are removed here; cleared entries stay until RefreshTask
                    // prunes them.
                    if (cell != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (cell instanceof View) {
                                    container.removeView((View) cell);
                                }
                            }
                        });
                        it.remove();
                    }

                }
            }
        });
        return 0;
    }

    @Override
    protected void finalize() throws Throwable {
        // Stops the worker thread when the controller is collected without destroy having been
        // called.
        destroy();
    }

    /**
     * Holds the controller weakly, so a queued task does not keep it reachable; if it has been
     * collected, run does nothing.
     */
    private static class RefreshTask implements Runnable {
        private WeakReference<OverlayController> controllerRef;

        private RefreshTask(OverlayController controller) {
            controllerRef = new WeakReference<OverlayController>(controller);
        }

        @Override
        public void run() {
            if (controllerRef == null || controllerRef.get() == null) {
                return;
            }

            OverlayController controller = controllerRef.get();
            if (controller.container == null || controller.mapView == null) {
                return;
            }

            // The bounds are read from the container once it is laid out, and kept; a later resize
            // or move of the container is not seen.
            if (controller.bounds == null || controller.bounds.isEmpty()) {
                controller.bounds = new Rect(controller.container.getLeft(),
                        controller.container.getTop(),
                        controller.container.getRight(),
                        controller.container.getBottom());
            }

            Iterator<WeakReference<OverlayCell>> iterator = controller.cells.iterator();
            while (iterator.hasNext()) {
                final OverlayCell cell = iterator.next().get();
                if (cell == null) {
                    iterator.remove();
                    continue;
                }
                Coordinate coordinate = cell.getGeoCoordinate();
                // A cell with no coordinate yet stays listed, unplaced, until it gets one (Midaza
                // adds the location marker before giving it its first location).
                if (coordinate == null) {
                    continue;
                }

                // A cell with no floor id, or one other than the map's current floor, is hidden on
                // the main thread and not projected.
                if (StringUtils.isEmpty(cell.getFloorId())
                        || !StringUtils.equals(controller
                        .mapView.getCurrentFloorId(), cell.getFloorId())) {
                    final View view = (View) cell;
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setVisibility(View.INVISIBLE);
                        }
                    });
                    continue;
                }

                final Coordinate screen = controller.mapView.worldCoordinate2ScreenCoordinate(coordinate);
                // When projection gives no point, the view keeps whatever visibility it had.
                if (screen == null || !(cell instanceof View)) {
                    continue;
                }

                final View view = (View) cell;
                // Screen x and y are truncated to ints, and Rect.contains excludes the right and
                // bottom edges: with bounds (0, 0, 1080, 1920), a point at (540.7, 1920.0) tests
                // as (540, 1920) and is hidden.
                final boolean inside = controller.bounds.contains((int) screen.x, (int) screen.y);
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        if (inside) {
                            view.setVisibility(View.VISIBLE);
                            cell.position(new double[]{screen.x, screen.y});
                        } else {
                            view.setVisibility(View.INVISIBLE);
                        }
                    }
                });

            }
        }
    }

}
