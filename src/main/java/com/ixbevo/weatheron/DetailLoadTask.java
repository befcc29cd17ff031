package com.ixbevo.weatheron;

/**
 * Captures the detail layout and passes it to screenHelper to share.
 */
class DetailLoadTask implements Runnable {

    final DetailActivity detailActivity;

    DetailLoadTask(DetailActivity detailActivity) {
        this.detailActivity = detailActivity;
    }

    @Override
    public void run() {
        detailActivity.screenHelper.show(detailActivity, detailActivity.captureLayout());
    }
}
