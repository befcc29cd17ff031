/*
 * Receives the BLE service binder for WeatherOnActivity and stores the service on the activity.
 * Once initialize succeeds, it either logs on the UI thread that devices are already connected or
 * starts a scan. A disconnect clears the reference, so callers must check bleService for null.
 */
package com.ixbevo.weatheron;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.ixbevo.utils.BluetoothLeService;

class BleServiceConnection implements ServiceConnection {

    final WeatherOnActivity activity;

    BleServiceConnection(WeatherOnActivity weatherOnActivity) {
        this.activity = weatherOnActivity;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
        activity.bleService = ((BluetoothLeService.LocalBinder) service).getService();
        // If initialize fails, the service stays assigned but no scan is started.
        if (!activity.bleService.initialize()) {
            Log.i("WeatherOnActivity", "FAILED");
        } else {
            // A scan starts only when the service has no connected device.
            if (activity.bleService.getConnectedDeviceCount() > 0) {
                activity.runOnUiThread(new MultiConnectionNotifier(this));
            } else {
                Log.i("WeatherOnActivity", "BluetoothLeService connected");
                activity.startBleScan();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        activity.bleService = null;
    }
}
