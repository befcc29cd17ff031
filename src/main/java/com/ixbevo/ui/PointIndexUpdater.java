/*
 * Hands a point index built by a HourStatusView.PathSampler to that sampler's view. run skips
 * cancelled samplers, swaps the view's pointIndex for the new map, and requests a redraw through
 * postInvalidate, which is allowed from any thread.
 */
package com.ixbevo.ui;

import android.util.SparseIntArray;

/**
 * Applies a prepared point index on the handler's thread.
 */
class PointIndexUpdater
implements Runnable {
    final HourStatusView.PathSampler pathSampler;
    /**
     * Held without copying; once applied, the view reads this same map instance.
     */
    final SparseIntArray pointIndexTmp;

    PointIndexUpdater(HourStatusView.PathSampler pathSampler, SparseIntArray sparseIntArray) {
        this.pathSampler = pathSampler;
        this.pointIndexTmp = sparseIntArray;
    }

    @Override
    public void run() {
        // A sampler cancelled by a later rebuild brings stale indexes, which are dropped.
        if (this.pathSampler.cancelled) {
            return;
        }
        // Drops any other pending posts of this same runnable before applying it.
        this.pathSampler.hourView.handler.removeCallbacks(this);
        // The whole map reference is swapped, not merged.
        this.pathSampler.hourView.pointIndex = this.pointIndexTmp;
        this.pathSampler.hourView.postInvalidate();
    }
}
