/*
 * Runs on a background thread and fills the static HourStatusView.historyMap. For each entry in
 * the view's hourData it looks up the matching history record by that entry's time and stores it
 * under the same time. When the view's debug flag is set, it logs the elapsed milliseconds.
 */
package com.ixbevo.ui;

import android.util.Log;

import com.ixbevo.data.BleData;

class HourDataLoader
extends Thread {
    final HourStatusView hourView;

    HourDataLoader(HourStatusView hourview) {
        super();
        this.hourView = hourview;
    }

    @Override
    public void run() {
        // The thread was built without a Runnable target, so this super call does nothing.
        super.run();
        long startTime = System.currentTimeMillis();
        // A null hourData skips the loop and leaves historyMap as it was.
        if (this.hourView.hourData != null) {
            for (int i = 0; i < this.hourView.hourData.size(); ++i) {
                // The time is both the lookup argument and the map key, so two hours with the same
                // time overwrite each other.
                BleData bleData = this.hourView.findHistoryByHour(this.hourView.hourData.get(i).getTime());
                HourStatusView.historyMap.put(this.hourView.hourData.get(i).getTime(), bleData);
            }
        }
        if (this.hourView.debug) {
            Log.v("HourStatusView", "setHisMonitData time cost:" + (System.currentTimeMillis() - startTime));
        }
    }
}
