/*
 * Refreshes the location text, then posts itself again to the activity's handler 3000 ms later. It
 * repeats until it is removed from that handler.
 */
package com.ixbevo.weatheron;

class PeriodicTask implements Runnable {

    final WeatherOnActivity activity;

    PeriodicTask(WeatherOnActivity weatherOnActivity) {
        this.activity = weatherOnActivity;
    }

    @Override
    public void run() {
        activity.updateLocationText();
        activity.handler.postDelayed(this, 3000);
    }
}
