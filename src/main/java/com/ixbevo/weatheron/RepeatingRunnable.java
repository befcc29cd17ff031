/*
 * Self-rescheduling Runnable: each run refreshes the activity's location description, then posts
 * itself again on the activity's handler.
 */
package com.ixbevo.weatheron;

/**
 * Refreshes the home screen's location description every 3000 ms, like PeriodicTask does for
 * WeatherOnActivity.
 */
class RepeatingRunnable implements Runnable {
    final LandScapeActivity activity;

    RepeatingRunnable(LandScapeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.updateLocationDesc();
        // Because every run reposts, the chain continues until this Runnable is removed from the
        // handler; posting it twice starts two chains.
        activity.handler.postDelayed(this, 3000);
    }
}
