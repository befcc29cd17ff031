/*
 * Stops a running scan and announces the timeout with a broadcast limited to this package, then
 * restarts scanning whenever a bound device address is stored in preferences.
 */
package com.ixbevo.utils;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

class ScanTimeoutTask implements Runnable {
    final BluetoothLeService service;

    ScanTimeoutTask(BluetoothLeService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.scanning) {
            service.scanLeDevice(false);
            Intent scanIntent = new Intent(
                    "com.ixbevo.weatheron.blescantimeout");
            // Setting the package delivers the timeout broadcast only to receivers in this app.
            scanIntent.setPackage(service.getPackageName());
            service.sendBroadcast(scanIntent);
        }

        String addr = AppUtils.getPreference(service.getApplicationContext(),
                BleBindHelper.stateAddrKey);
        // This check runs even when no scan was active, so a stored address always leads to a new
        // scan.
        if (!TextUtils.isEmpty(addr)) 
        {
            Log.i("BluetoothLeService", "重启搜索！");
            service.scanLeDevice(true);
        }
    }
}
