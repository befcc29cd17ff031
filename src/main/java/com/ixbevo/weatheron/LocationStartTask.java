package com.ixbevo.weatheron;

class LocationStartTask implements Runnable {
    final LandScapeActivity activity;

    LocationStartTask(LandScapeActivity activity){
        this.activity = activity;
    }

    @Override
    public void run() {
        // captureScreen is called when this runs, not when the task is created.
        activity.deviceHelper.show(activity, activity.captureScreen());
    }
}
