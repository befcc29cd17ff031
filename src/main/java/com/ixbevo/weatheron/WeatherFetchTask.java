package com.ixbevo.weatheron;

class WeatherFetchTask implements Runnable {
    final WeatherOnActivity owner;
    WeatherFetchTask(WeatherOnActivity owner)
    {
        this.owner = owner;
    }
    @Override
    public void run() {
        // Captures the screen first, then passes the capture to statusHelper.show along
        // with owner.
        owner.statusHelper.show(owner, owner.captureScreenshot());
    }
}
