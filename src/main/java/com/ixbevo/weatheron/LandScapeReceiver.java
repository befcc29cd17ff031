/*
 * Dispatches Bluetooth, BLE service and firmware-upgrade broadcasts to LandScapeActivity. It
 * covers adapter on/off, GATT connect and disconnect, scan and connection progress, live monitor
 * records, history transfer progress, battery voltage, and the OTA confirm, progress, finish and
 * failure steps. Each branch reads its extras from the intent and calls one or a few activity
 * methods. The disconnect branch also sets deviceDisconnected, and it finishes a pending upgrade
 * when upgradeDone is set. Any other action is logged as unknown.
 */
package com.ixbevo.weatheron;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixbevo.sensor2.MonitorRecord;

class LandScapeReceiver extends BroadcastReceiver {
	 final LandScapeActivity activity;
	LandScapeReceiver(LandScapeActivity activity)
	{
		this.activity=activity;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// status stays at -1 except in the two GATT branches, which read EXTRA_STATUS with
		// GATT_FAILURE as the default; it is used only in log lines.
		int status = -1;
		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
		{
			switch (activity.bluetoothAdapter.getState())
			{
                case BluetoothAdapter.STATE_ON:
                    Log.i("LandScapeActivity", "蓝牙开启，绑定蓝牙");
                    activity.bluetoothEnabled = true;
                    // When the adapter comes back on, the activity rebinds the BLE service as well
                    // as setting the flag.
                    activity.bindBleService();

                    break;
                case BluetoothAdapter.STATE_OFF:
                    Log.i("LandScapeActivity", "蓝牙STATE_OFF");
                    activity.showToast("蓝牙关闭");
                    activity.bluetoothEnabled = false;
                    break;
                default:
                    break;
			}
		}
		else if ("com.ixbevo.ble.common.ACTION_GATT_CONNECTED".equals(action))
		{
			status = intent.getIntExtra("com.ixbevo.ble.common.EXTRA_STATUS",
					BluetoothGatt.GATT_FAILURE);

			activity.updateDeviceStatus();
			// updateMonitor is called with null because a connection change carries no monitor
			// record.
			activity.updateMonitor(null);
			Log.i("LandScapeActivity", "Connected! From status: " + status);
		}
		else if ("com.ixbevo.ble.common.ACTION_GATT_DISCONNECTED".equals(action))
		{
			// This flag is set on every disconnect, before the upgrade check. OtaRebootCheck reads
			// it to tell whether the device rebooted after an upgrade.
			activity.deviceDisconnected = true;

			// With upgradeDone set, this disconnect is taken as the post-upgrade reboot. The
			// success toast is shown, the flag is cleared, and the progress dialog is dismissed
			// only if it exists and is still showing.
			if (activity.upgradeDone) {
				activity.showToast("设备已经重启，升级成功");
				activity.upgradeDone = false;
				if (activity.upgradeProgressDialog!=null&&activity.upgradeProgressDialog.isShowing()) {
					activity.upgradeProgressDialog.dismiss();
				}
			}
			status = intent.getIntExtra("com.ixbevo.ble.common.EXTRA_STATUS",
					BluetoothGatt.GATT_FAILURE);
			// Battery voltage is shown as 0.0 while the device is disconnected.
			activity.refreshSettingsBatteryView(0.0);
			activity.updateDeviceStatus();
			activity.updateMonitor(null);
			Log.i("LandScapeActivity", "Disconnected！ From status: " + status);
		}
		else if ("com.ixbevo.weatheron.blestartscan".equals(action)) {
			activity.updateDeviceStatus();
		}
		else if ("com.ixbevo.weatheron.blefailedtoconnected".equals(action)) {
			activity.updateDeviceStatus();
			Log.i("LandScapeActivity", "failed to connect." + activity.bleService.isTargetConnected());
		}
		else if (action.equals("com.example.ti.ble.sensortag.ACTION_WEATHERON_MONITOR_NOTIFICATION")) {
			Log.i("LandScapeActivity", "receive ble data changed.");
			// The record may be null if the extra is missing; it is passed to updateMonitor as is.
			MonitorRecord monitorRecord = intent.getParcelableExtra("com.example.ti.ble.sensortag.EXTRA_MONITOR_RECORD");
			activity.updateMonitor(monitorRecord);
		}
		else if (action.equals("com.ixbevo.weatheron.blebegintoconnect")) {
			// homeFragment may not exist yet, so the connecting label is set only when it does.
			if (activity.homeFragment!=null) {
				activity.homeFragment.updateDeviceState(activity.getString(R.string.bm_connecting));
			}
		}
		else if (action.equals("com.example.ti.ble.sensortag.ACTION_WEATHERON_HISTORY_END")) {
			// nothing to do when the history transfer ends
		}
		else if(action.equals("com.ixbevo.weatheron.ota.upgrade")) {
			activity.showOtaConfirmDialog();
		}
		else if (action.equals("com.ixbevo.weatheron.progress")) {
			// The progress extra defaults to 0 when absent.
			int progress = intent.getIntExtra("com.ixbevo.weatheron.progress",0);
			activity.updateOtaProgress(progress);
		}
		else if (action.equals("com.example.ti.ble.sensortag.ACTION_FINISH_OTA")) {
			activity.onOtaFinished();
		}
		else if (action.equals("com.ixbevo.weatheron.ota_failed")) {
			activity.onOtaFailed();
		}
		else if (action.equals("com.example.ti.ble.sensortag.ACTION_WEATHERON_HISTORY_BEGIN"))
		{
			// nothing to do when the history transfer begins
		}
		else if (action.equals("com.example.ti.ble.sensortag.ACTION_WEATHERON_HISTORY_NOTIFICATION")) {
			// The record count is read as an int under the EXTRA_MONITOR_RECORD key, and defaults
			// to 0.
			int monitorRecordCount = intent.getIntExtra("com.example.ti.ble.sensortag.EXTRA_MONITOR_RECORD",0);
			activity.updateHistoryProgress(monitorRecordCount);
		}
		else if (action.equals("com.example.ti.ble.sensortag.ACTION_BATTERYLEVEL_NOTIFICATION")) {
			// A missing voltage defaults to 0, the same value the disconnect branch shows.
			double batteryVoltage = intent.getDoubleExtra("com.example.ti.ble.sensortag.EXTRA_BATTERYLEVEL_MODEL", 0);
			Log.v("LandScapeActivity", "recieved the noti, batterylevel is: " + batteryVoltage);
			activity.refreshSettingsBatteryView(batteryVoltage);
		}
		else
		{
			Log.w("LandScapeActivity", "Unknown action: " + action);
		}
	}
}
