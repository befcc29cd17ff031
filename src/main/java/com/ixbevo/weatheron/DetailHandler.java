/*
 * Applies chart data, computed elsewhere, to DetailFragment. It expects message code 1 with a List
 * in obj. It feeds the curve with the static last data, the summaries and that list, selects today
 * in the title and the day view, then ends the progress display and clears busy. Other message
 * codes are ignored.
 */
package com.ixbevo.weatheron;

import android.os.Handler;
import android.os.Message;

import java.util.List;

class DetailHandler extends Handler {

    final DetailFragment detailFragment;

    DetailHandler(DetailFragment fragment) {
        this.detailFragment = fragment;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 1:
                List data = (List) msg.obj;
                detailFragment.curveView.setLastData(DetailFragment.lastData);
                detailFragment.curveView.setData(detailFragment.summaries, data);
                detailFragment.titleView.setCurrentPos(detailFragment.todayIndex, false);
                detailFragment.onDaySelected(detailFragment.todayIndex);
                detailFragment.dismissProgress();
                detailFragment.progress.stop();
                detailFragment.busy = false;
                break;
        }

    }

}
