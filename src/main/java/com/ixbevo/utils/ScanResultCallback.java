/*
 * Forwards each legacy LE scan result's device and RSSI to the service's onDeviceFound, dropping
 * the raw scan record.
 */
package com.ixbevo.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class ScanResultCallback implements BluetoothAdapter.LeScanCallback {
    final BluetoothLeService service;

    ScanResultCallback(BluetoothLeService service) {
        this.service = service;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        service.onDeviceFound(device, rssi);
    }
}
