package com.ixbevo.weatheron;

/**
 * Wraps refreshSceneList so it can be posted to a handler or the UI thread.
 */
class ActivityRefreshTask implements Runnable {

    final WeatherOnActivity activity;

    ActivityRefreshTask(WeatherOnActivity weatherOnActivity) {
        this.activity = weatherOnActivity;
    }

    @Override
    public void run() {
        activity.refreshSceneList();
    }
}
