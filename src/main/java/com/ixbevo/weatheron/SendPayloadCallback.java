/*
 * Handles the cloud reply to an upload of BLE records for one device. On success it reads the
 * stored count from the reply. Only when that count equals the number of records sent are those
 * records marked as history in BleDataStore. An error is only logged, so the records stay
 * unmarked.
 */
package com.ixbevo.weatheron;

import android.util.Log;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.ixbevo.database.BleDataStore;

import java.util.ArrayList;
import java.util.List;

class SendPayloadCallback implements PayloadCallback {

    final DetailFragment detailFragment;
    final String deviceId;
    final List records;
    final List sendList;

    SendPayloadCallback(DetailFragment detailFragment, String deviceId, List list, List sendList) {
        this.detailFragment = detailFragment;
        this.deviceId = deviceId;
        this.records = list;
        this.sendList = sendList;
    }

    @Override
    public void success(Object o) {
        handleCountResult((ACMsg) o);
    }

    public void handleCountResult(ACMsg acMsg) {
        Log.i("DetailFragment", "device id:" + deviceId);
        Log.i("DetailFragment", "Send success!");
        // The reply must carry a numeric "count". For example, with 12 records sent, a count of 12
        // marks all of them and a count of 11 marks none.
        int uploadedSize = ((Number) acMsg.get("count")).intValue();
        Log.i("DetailFragment", "Has stored " + uploadedSize + " sets of data!");
        if (uploadedSize == records.size()) {
            BleDataStore.getInstance(detailFragment.getActivity()).markAsHistory(records);
        }
    }

    @Override
    public void error(ACException e) {
        Log.e("DetailFragment", "Send failed, error:" + e.toString());
    }
}
