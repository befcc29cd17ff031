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
        fragment.dateAdapter.setSelectedPosition(position);
        fragment.historyDate.setText(fragment.dateList.get(position));

        fragment.datePopup.dismiss();
        Calendar rightNow = Calendar.getInstance();
        int hours = rightNow.get(Calendar.HOUR_OF_DAY);
        int minute = rightNow.get(Calendar.MINUTE);
        // Position in days plus the current time in fractional hours. For example, position 2 at
        // 14:30 gives 48 + 14 + 0.5 = 62.5.
        fragment.hourStatusView.setHour(position * 24 + hours + minute/60.0f);
    }
}
