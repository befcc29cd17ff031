/*
 * Shares a screenshot of DetailActivity. captureLayout is called only when run executes, so the
 * screenshot shows the layout as it is at that moment.
 */
package com.ixbevo.weatheron;

/**
 * Captures the detail layout and passes it to screenHelper to share.
 */
class DetailShareTask implements Runnable {

    final DetailActivity detailActivity;

    DetailShareTask(DetailActivity detailActivity) {
        this.detailActivity = detailActivity;
    }

    @Override
    public void run() {
        detailActivity.screenHelper.show(detailActivity, detailActivity.captureLayout());
    }
}
