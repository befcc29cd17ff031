/*
 * Click handler for the monitor date popup. It shows the picked date, marks it selected in the
 * adapter, closes the popup and moves the chart to the matching hour index.
 */
package com.ixbevo.weatheron;

import android.view.View;
import android.widget.AdapterView;

class MonitorRangeItemClickListener implements AdapterView.OnItemClickListener {
    final MonitorFragment fragment;

    MonitorRangeItemClickListener(MonitorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {

        fragment.historyDate.setText(fragment.dateList.get(position));
        fragment.dateAdapter.setSelectedIndex(position);
        fragment.datePopup.dismiss();

        // The position is reversed: position 0 gives 9, position 3 gives 6 and position 9 gives 0.
        fragment.setCurrentHour(9 - position);
    }
}
