package com.ixbevo.weatheron;

import android.util.Log;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.ixbevo.database.BleDataStore;

import java.util.ArrayList;
import java.util.List;

/**
 * One upload batch. list is what was sent; it is marked as history only once the server
 * confirms all of it.
 */
class DataUploadCallback implements PayloadCallback {
    final MonitorFragment fragment;
    final String deviceId;
    final List list;
    final ArrayList sets;

    DataUploadCallback(MonitorFragment fragment, String deviceId, List list, ArrayList sets) {
        this.fragment = fragment;
        this.deviceId = deviceId;
        this.list = list;
        this.sets = sets;
    }

    @Override
    public void success(Object result) {
        handleResult((ACMsg)result);
    }

    public void handleResult(ACMsg result) {
        Log.i("MonitorFragment", "device id:" + deviceId);
        Log.i("MonitorFragment", "Send success!");
        // The reply must hold a numeric "count". If it is missing, intValue throws.
        int storedCount = ((Number) result.get("count")).intValue();
        Log.i("MonitorFragment", "Has stored " + storedCount + " sets of data!");
        // A partial store leaves the batch unmarked.
        if (storedCount==list.size()) {
            BleDataStore.getInstance(fragment.getActivity()).markAsHistory(list);
        }
    }

    @Override
    public void error(ACException error) {
        // Failure only logs, and the batch stays unmarked.
        Log.e("MonitorFragment", "Send failed, error:" + error.toString());
    }
}
