/*
 * Runnable posted to the UI thread when the BLE service already has connected devices at bind
 * time. It only logs that fact.
 */
package com.ixbevo.weatheron;

import android.util.Log;

class MultiConnectionNotifier implements Runnable {

    final BleServiceConnection connection;

    MultiConnectionNotifier(BleServiceConnection bleServiceConnection) {
        this.connection = bleServiceConnection;
    }

    @Override
    public void run() {
        Log.i("WeatherOnActivity", "Multiple connections!");
    }
}
