package com.ixbevo.weatheron;

class WeatherFetchTask implements Runnable {
    final WeatherOnActivity owner;
    WeatherFetchTask(WeatherOnActivity owner)
    {
        this.owner = owner;
    }
    @Override
    public void run() {
        // Captures the screen first, then passes the capture to statusHelper.shareScreenshot along
        // with owner.
        owner.statusHelper.shareScreenshot(owner, owner.captureScreenshot());
    }
}
