/*
 * Routes Bluetooth adapter state changes and BLE service broadcasts to BleManActivity. Adapter
 * on/off updates bluetoothEnabled. Scan start, failure and timeout, and disconnects, switch the
 * activity's status display. Found devices start a connection to the strongest one, and a GATT
 * connection saves that device and closes the activity. Unmatched actions are logged.
 */
package com.ixbevo.weatheron;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixbevo.utils.BleBindHelper;
import com.ixbevo.utils.BluetoothLeService;

class BleManReceiver extends BroadcastReceiver {
    final BleManActivity activity;

    BleManReceiver(BleManActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // The state comes from the activity's adapter, not from the intent extra; intermediate
            // states such as turning on or off fall to default and change nothing.
            switch (activity.bluetoothAdapter.getState()) {
                case BluetoothAdapter.STATE_ON:
                    Log.i("BleManActivity", "蓝牙开启，绑定蓝牙");
                    activity.bluetoothEnabled = true;
                    break;
                case BluetoothAdapter.STATE_OFF:
                    Log.i("BleManActivity", "蓝牙STATE_OFF");
                    activity.showToast("蓝牙关闭");
                    activity.bluetoothEnabled = false;
                    break;
                default:
                    break;
            }
        } else if (BluetoothLeService.ACTION_BLE_START_SCAN.equals(action)) {
            activity.showScanning();
        } else if (BluetoothLeService.ACTION_BLE_FAILED_TO_SCAN.equals(action)) {
            activity.showScanFailed();
        } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
            activity.showDisconnected();
        } else if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
            activity.showConnected();
            // getTargetDevice must return the connected device here, since its name and address
            // are read directly. They are saved through BleBindHelper before finish() ends the
            // screen.
            BluetoothDevice weatherdevice = activity.bleService.getTargetDevice();
            BleBindHelper.saveBoundDevice(activity, weatherdevice.getName(), weatherdevice.getAddress());
            Log.i("BleManActivity","is connected:" + activity.bleService.isTargetConnected());
            activity.finish();
        } else if (BluetoothLeService.ACTION_BLE_NOTICE_DEVICES.equals(action)) {
            activity.showFound();
            activity.dismissed = false;
            // Connecting is started here. The later ACTION_GATT_CONNECTED broadcast takes the
            // branch above that saves the device and finishes.
            activity.bleService.connectStrongestDevice();
            activity.hintView.setText("正在连接设备...");
        } else if (BluetoothLeService.ACTION_BLE_SCAN_TIMEOUT.equals(action)) {
            activity.showScanRetry();
        } else {
            Log.w("BleManActivity", "Unknown action: " + action);
        }
    }
}
