/*
 * Runnable bound to one LandScapeActivity that, on each run, passes a fresh screen capture and the
 * activity itself to the activity's shareHelper.
 */
package com.ixbevo.weatheron;

class LandScapeShareTask implements Runnable {
    final LandScapeActivity activity;

    LandScapeShareTask(LandScapeActivity activity){
        this.activity = activity;
    }

    @Override
    public void run() {
        // captureScreen is called when this runs, not when the task is created.
        activity.shareHelper.show(activity, activity.captureScreen());
    }
}
