/*
 * Keeps a lock-guarded list of screen-space labels and hides those whose bounds overlap a label
 * already accepted. The list is re-sorted by PRIORITY_ORDER after each add and each
 * resolveCollisions, so labels visible in the last pass are tested first and a label shown in one
 * pass keeps precedence over newcomers in the next. Every method takes the same lock, so adds and
 * removes from other threads cannot interleave with a pass.
 */
package com.midaza.gl.render;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * * Resolves collisions between 2d bounded labels
 */

public class LabelManager {

    private ArrayList<BoundedLabel> labels = new ArrayList<>();
    private Lock lock = new ReentrantLock();

    /**
     * Visible labels sort first; ties fall back to getPriority(), lower values first.
     */
    public static final Comparator<BoundedLabel> PRIORITY_ORDER = new Comparator<BoundedLabel>() {
        // Priorities lie in 0..10, so the subtraction cannot overflow; for example, 2 against 7
        // gives -5, putting the priority-2 label first.
        public int comparePriority(BoundedLabel left, BoundedLabel right) {
            if (left.isVisible() != right.isVisible()) {
                return left.isVisible() ? -1 : 1;
            } else {
                return left.getPriority() - right.getPriority();
            }
        }

        @Override
        public int compare(BoundedLabel left, BoundedLabel right) {
            return this.comparePriority(left, right);
        }
    };

    public void clear() {
        lock.lock();
        try {
            labels.clear();
        } finally {
            lock.unlock();
        }
    }

    public void add(BoundedLabel label) {
        lock.lock();
        try {
            labels.add(label);
            Collections.sort(labels, PRIORITY_ORDER);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Greedy pass in list order: non-collidable labels keep their visibility, collidable ones with
     * null bounds are hidden, and each remaining label is shown only if its bounds intersect none
     * already shown in this pass.
     */
    public void resolveCollisions() {
        lock.lock();
        try {
            HashMap<BoundedLabel, RectF> activeLabels = new HashMap<>();
            for (BoundedLabel label : labels) {
                if (label.isCollidable()) {
                    RectF bounds = label.getBounds();
                    if (bounds == null) {
                        label.setVisible(false);
                        continue;
                    }// Initial
                    if (activeLabels.size() == 0) {
                        activeLabels.put(label, bounds);
                        label.setVisible(true);
                        continue;
                    }
                    // Test collisions
                    boolean collides = false;
                    for (RectF activeBounds : activeLabels.values()) {
                        if (collides = RectF.intersects(bounds, activeBounds)) {
                            break;
                        }
                    } // Only non-colliding labels are kept
                    if (!collides) {
                        activeLabels.put(label, bounds);
                    }
                    label.setVisible(!collides);
                }
            }
            // Re-sorting moves labels just shown ahead of hidden ones for the next pass.
            Collections.sort(labels, PRIORITY_ORDER);
        } finally {
            lock.unlock();
        }
    }

    public void remove(BoundedLabel label) {
        lock.lock();
        try {
            labels.remove(label);
        } finally {
            lock.unlock();
        }
    }
}
