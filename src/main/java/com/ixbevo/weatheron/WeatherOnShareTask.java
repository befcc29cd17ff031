/*
 * Runnable holding a WeatherOnActivity; nothing happens at construction, and each run shares a new
 * screenshot.
 */
package com.ixbevo.weatheron;

class WeatherOnShareTask implements Runnable {
    final WeatherOnActivity owner;
    WeatherOnShareTask(WeatherOnActivity owner)
    {
        this.owner = owner;
    }
    @Override
    public void run() {
        // Captures the screen first, then passes the capture to shareHelper.show along
        // with owner.
        owner.shareHelper.show(owner, owner.captureScreenshot());
    }
}
