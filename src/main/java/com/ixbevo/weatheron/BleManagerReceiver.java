/*
 * Turns Bluetooth adapter state broadcasts and the BLE service's scan and connection broadcasts
 * into screen updates on the owning BleManagerActivity. Adapter state changes only set the
 * activity's bluetoothEnabled flag, with a toast when Bluetooth goes off. Each service action
 * calls one matching show method. A GATT connection ends the flow: the connected device is saved
 * as the bound device and the activity finishes.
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

/**
 * 广播消息接收器
 */
class BleManagerReceiver extends BroadcastReceiver {

    final BleManagerActivity bleManagerActivity;

    BleManagerReceiver(BleManagerActivity bluetoothManagerActivity) {
        this.bleManagerActivity = bluetoothManagerActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // The adapter is asked for its current state at handling time, so the flag follows the
            // adapter even if several state broadcasts arrive in a row.
            switch (bleManagerActivity.bluetoothAdapter.getState()) {
                case BluetoothAdapter.STATE_ON:
                    Log.i("BleManagerActivity", "蓝牙开启，绑定蓝牙");
                    bleManagerActivity.bluetoothEnabled = true;
                    break;
                case BluetoothAdapter.STATE_OFF:
                    bleManagerActivity.showToast("蓝牙关闭");
                    bleManagerActivity.bluetoothEnabled = false;
                    Log.i("BleManagerActivity", "蓝牙STATE_OFF");
                    break;
                default:
                    break;
            }
        } else if (BluetoothLeService.ACTION_BLE_START_SCAN.equals(action)) {
            bleManagerActivity.showScanning();
        } else if (BluetoothLeService.ACTION_BLE_FAILED_TO_SCAN.equals(action)) {
            bleManagerActivity.showScanFailed();
        } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
            bleManagerActivity.showDisconnected();
        } else if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
            bleManagerActivity.showConnected();
            // The device comes from the service, not from the intent, so the service must still
            // hold the target that just connected when this runs.
            BluetoothDevice device = bleManagerActivity.bleService.getTargetDevice();
            // The device is saved before finish, so it stays bound after the manager screen
            // closes.
            BleBindHelper.saveBoundDevice(bleManagerActivity, device.getName(), device.getAddress()); //绑定当前ble设备
            Log.i("BleManagerActivity", "is connected:" + bleManagerActivity.bleService.isTargetConnected());
            bleManagerActivity.finish();
        } else if (BluetoothLeService.ACTION_BLE_NOTICE_DEVICES.equals(action)) {
            bleManagerActivity.showFound();
        } else if (BluetoothLeService.ACTION_BLE_SCAN_TIMEOUT.equals(action)) {
            bleManagerActivity.showScanTimeout();
        } else {
            // Any other action that reaches this receiver is only logged.
            Log.w("BleManagerActivity", "Unknown action: " + action);
        }
    }
}
