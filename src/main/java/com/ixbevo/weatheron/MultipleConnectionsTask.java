/*
 * Runnable that LeServiceConnection posts to the UI thread when the BLE service already has
 * connected devices; running it only logs that case.
 */
package com.ixbevo.weatheron;

import android.util.Log;

class MultipleConnectionsTask implements Runnable {
    final LeServiceConnection connection;
    MultipleConnectionsTask(LeServiceConnection connection)
    {
        this.connection = connection;
    }
    @Override
    public void run() {
        Log.i("LandScapeActivity", "Multiple connections!");
    }
}
