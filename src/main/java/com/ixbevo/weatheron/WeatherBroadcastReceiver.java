/*
 * Main broadcast dispatcher for WeatherOnActivity. It handles Bluetooth adapter state, GATT
 * connect and disconnect, scan and connect progress, live monitor records, history sync and OTA
 * upgrade progress. Each action maps to one or a few activity calls, and unmatched actions are
 * logged. It shares flags with the activity: deviceDisconnected is set here and read by
 * OtaTimeoutTask, and upgradeDone is read and cleared here. Together they make a disconnect after
 * an upgrade count as success.
 */
package com.ixbevo.weatheron;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixbevo.sensor2.MonitorRecord;

class WeatherBroadcastReceiver extends BroadcastReceiver {

    final WeatherOnActivity activity;

    WeatherBroadcastReceiver(WeatherOnActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // The adapter is asked for its state at handling time rather than read from the
            // intent.
            switch (activity.bluetoothAdapter.getState()) {
                case BluetoothAdapter.STATE_ON:
                    Log.i("WeatherOnActivity", "蓝牙开启，绑定蓝牙");
                    activity.bluetoothEnabled = true;
                    // Turning Bluetooth on binds the service again. BleServiceConnection then
                    // scans if no device is connected.
                    activity.bindBleService();
                    break;
                case BluetoothAdapter.STATE_OFF:
                    activity.showToast("蓝牙关闭");
                    activity.bluetoothEnabled = false;
                    Log.i("WeatherOnActivity", "蓝牙STATE_OFF");
                    break;
                default:
                    break;
            }
        } else if ("com.ixbevo.ble.common.ACTION_GATT_CONNECTED".equals(action)) {
            // The status defaults to GATT_FAILURE if the extra is missing. It is only logged.
            int status = intent.getIntExtra("com.ixbevo.ble.common.EXTRA_STATUS", BluetoothGatt.GATT_FAILURE);
            activity.refreshBleStatus();
            activity.updateWeatherUi(null);
            Log.i("WeatherOnActivity", "Connected! From status: " + status);
        } else if ("com.ixbevo.ble.common.ACTION_GATT_DISCONNECTED".equals(action)) {
            // Set before anything else, so that OtaTimeoutTask, when it fires, sees the restart
            // and reports no failure.
            activity.deviceDisconnected = true;
            // A disconnect after an upgrade finishes means the device restarted, and it is
            // reported as a successful upgrade. upgradeDone is cleared so a later plain disconnect
            // does not repeat the toast.
            if (activity.upgradeDone) {
                activity.showToast("设备已经重启，升级成功");
                activity.upgradeDone = false;
                // The dialog may never have been created or may already be closed.
                if (activity.otaProcessDialog != null && activity.otaProcessDialog.isShowing()) {
                    activity.otaProcessDialog.dismiss();
                }
            }
            int status = intent.getIntExtra("com.ixbevo.ble.common.EXTRA_STATUS", BluetoothGatt.GATT_FAILURE);
            activity.refreshBleStatus();
            activity.updateWeatherUi(null);
            Log.i("WeatherOnActivity", "Disconnected！ From status: " + status);
        } else if ("com.ixbevo.weatheron.blestartscan".equals(action)) {
            activity.refreshBleStatus();
        } else if ("com.ixbevo.weatheron.blefailedtoconnected".equals(action)) {
            activity.refreshBleStatus();
            Log.i("WeatherOnActivity", "failed to connect." + activity.bleService.isTargetConnected());
        } else if (action.equals("com.example.ti.ble.sensortag.ACTION_WEATHERON_MONITOR_NOTIFICATION")) {
            Log.i("WeatherOnActivity", "receive ble data changed.");
            // If the extra is missing, the record is null and updateWeatherUi receives null, the
            // same as on connect and disconnect.
            MonitorRecord monitorRecord = intent.getParcelableExtra("com.example.ti.ble.sensortag.EXTRA_MONITOR_RECORD");
            activity.updateWeatherUi(monitorRecord);
        } else if (action.equals("com.ixbevo.weatheron.blebegintoconnect")) {
            activity.bindButton.setText("连接中");
            activity.startLoadingAnimation();
        } else if (action.equals("com.example.ti.ble.sensortag.ACTION_WEATHERON_HISTORY_END")) {
            // History is reloaded whenever the fragment exists. The completion toast appears only
            // if the sync dialog was showing.
            if (activity.monitorFragment != null) {
                activity.monitorFragment.reloadHistory();
            }
            if (activity.historyDialog != null && activity.historyDialog.isShowing()) {
                activity.historyDialog.dismiss();
                activity.showToast("历史数据更新完毕.");
            }
        } else if (action.equals("com.ixbevo.weatheron.ota.upgrade")) {
            activity.showOtaPrompt();
        } else if (action.equals("com.ixbevo.weatheron.progress")) {
            // A missing extra gives a progress of 0.
            int progress = intent.getIntExtra("com.ixbevo.weatheron.progress", 0);
            activity.updateUpgradeProgress(progress);
        } else if (action.equals("com.example.ti.ble.sensortag.ACTION_FINISH_OTA")) {
            activity.onUpgradeComplete();
        } else if (action.equals("com.ixbevo.weatheron.ota_failed")) {
            activity.onUpgradeError();
        } else if (action.equals("com.example.ti.ble.sensortag.ACTION_WEATHERON_HISTORY_BEGIN")) {
            activity.showHistorySyncDialog();
        } else if (action.equals("com.example.ti.ble.sensortag.ACTION_WEATHERON_HISTORY_NOTIFICATION")) {
            // History progress is read as an int from the extra key that is also used for monitor
            // records, with 0 if absent.
            int progress = intent.getIntExtra("com.example.ti.ble.sensortag.EXTRA_MONITOR_RECORD", 0);
            activity.updateHistoryProgress(progress);
        } else {
            Log.w("WeatherOnActivity", "Unknown action: " + action);
        }
    }
}
