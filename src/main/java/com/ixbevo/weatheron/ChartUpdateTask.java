/*
 * Re-selects today in the detail title view and sends the selected value range to the dial view.
 * With only firstSelected set, the dial gets that value with Float.MIN_VALUE as its second bound.
 * With both set, it gets both values. If firstSelected is null, the dial is left as it is.
 */
package com.ixbevo.weatheron;

class ChartUpdateTask implements Runnable {

    final DetailFragment detailFragment;

    ChartUpdateTask(DetailFragment detailFragment) {
        this.detailFragment = detailFragment;
    }

    @Override
    public void run() {
        detailFragment.titleView.setCurrentPos(detailFragment.todayIndex, false);
        if (detailFragment.firstSelected != null && detailFragment.secondSelected == null) {
            detailFragment.dialView.setRange(detailFragment.getValue(detailFragment.firstSelected), Float.MIN_VALUE);
        } else {
            if (detailFragment.firstSelected != null) {
                detailFragment.dialView.setRange(detailFragment.getValue(detailFragment.firstSelected), detailFragment.getValue(detailFragment.secondSelected));
            }
        }
    }
}
