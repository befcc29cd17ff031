package com.ixbevo.weatheron;

/**
 * Captures the detail layout and passes it to screenHelper to save.
 */
class DetailLoadTask implements Runnable {

    final DetailActivity detailActivity;

    DetailLoadTask(DetailActivity detailActivity) {
        this.detailActivity = detailActivity;
    }

    @Override
    public void run() {
        detailActivity.screenHelper.saveScreen(detailActivity, detailActivity.captureLayout());
    }
}
