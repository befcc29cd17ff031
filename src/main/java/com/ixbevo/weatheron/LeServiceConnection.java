package com.ixbevo.weatheron;

import android.app.Notification;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.ixbevo.utils.BluetoothLeService;

/**
 * Hands BluetoothLeService to LandScapeActivity. It sets activity.bleService on connect and nulls
 * it on disconnect.
 */
class LeServiceConnection implements ServiceConnection {
    final LandScapeActivity activity;
    LeServiceConnection(LandScapeActivity activity)
    {
        this.activity = activity;
    }
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Log.i("LandScapeActivity", "ServiceConnection|onServiceConnected|");
        activity.bleService = ((BluetoothLeService.LocalBinder) iBinder).getService();
        // If initialize() fails, bleService stays set, but there is no saved-device scan and no foreground
        // promotion.
        if (!activity.bleService.initialize()) {
            Log.i("LandScapeActivity", "FAILED");
        }else{
            // When devices are already connected, only MultipleConnectionsTask runs on the UI
            // thread. connectSavedDevice is called only when there are none.
            if (activity.bleService.getConnectedDeviceCount() > 0) {
                activity.runOnUiThread(new MultipleConnectionsTask(this));
            } else {
                Log.i("LandScapeActivity", "BluetoothLeService connected");

                activity.connectSavedDevice();
            }

            Log.i("LandScapeActivity", "BluetoothLeService my connected");

            // ONGOING_EVENT and NO_CLEAR keep the notification from being swiped away while the
            // service is in the foreground.
            Notification notification = new Notification();
            notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;
            notification.flags |= Notification.FLAG_NO_CLEAR;
            notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
            // Move the service to the foreground
            activity.bleService.startForeground(1, notification);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Log.i("LandScapeActivity", "ServiceConnection|onServiceDisconnected|");
        // Android calls this only when the service connection is lost, not on unbind.
        // OtaRebootCheck tests for this null.
        activity.bleService = null;
        Log.i("LandScapeActivity", "onServiceDisconnected|null");

        Log.i("LandScapeActivity", "BluetoothLeService disconnected");

    }
}
