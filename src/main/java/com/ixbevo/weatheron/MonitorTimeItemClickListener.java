package com.ixbevo.weatheron;

import android.view.View;
import android.widget.AdapterView;

import java.util.Calendar;

class MonitorTimeItemClickListener implements AdapterView.OnItemClickListener {
    final MonitorFragment fragment;

    MonitorTimeItemClickListener(MonitorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        fragment.dateAdapter.setSelectedIndex(position);
        fragment.historyDate.setText(fragment.dateList.get(position));

        fragment.datePopup.dismiss();
        Calendar rightNow = Calendar.getInstance();
        int hours = rightNow.get(Calendar.HOUR_OF_DAY);
        int minute = rightNow.get(Calendar.MINUTE);
        // The chart day (9 - position, as in MonitorRangeItemClickListener) in hours plus the
        // current time in fractional hours. For example, position 2 at 14:30 gives 168 + 14 + 0.5
        // = 182.5.
        fragment.hourStatusView.setHour((9 - position) * 24 + hours + minute/60.0f);
    }
}
