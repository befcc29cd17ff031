/*
 * Routes GATT and app broadcasts by action string to the service's weatheronConnection or to the
 * service itself. Service discovery initializes the connection only on success; notify, write and
 * read results are forwarded to dispatchBroadcast; OTA confirmation starts an update; the
 * disconnect, auto-disconnect, connection-parameter and slow-mode actions call back into the
 * service. After any action, a status other than success is logged.
 */
package com.ixbevo.utils;

import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixbevo.weatheron.LandScapeActivity;

class GattReceiver extends BroadcastReceiver 
{
    final BluetoothLeService service;

    GattReceiver(BluetoothLeService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // A missing extra defaults to 0, the value of GATT_SUCCESS, so actions without a status
        // count as successful.
        int status = intent.getIntExtra("com.ixbevo.ble.common.EXTRA_STATUS", 0);
        if ("com.ixbevo.ble.common.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) 
        {
            if (status != BluetoothGatt.GATT_SUCCESS) 
            {
                Log.i("BluetoothLeService", "Service discovery failed");
                return;
            }
            Log.i("BluetoothLeService", "Service discovery complete");
            // This branch and the three data branches call weatheronConnection without a null
            // check; only the OTA branch checks it.
            service.weatheronConnection.initialize();
        } 
        else if ("com.ixbevo.ble.common.ACTION_DATA_NOTIFY".equals(action)) 
        {
            service.weatheronConnection.dispatchBroadcast(intent);
        } 
        else if ("com.ixbevo.ble.common.ACTION_DATA_WRITE".equals(action)) 
        {
            service.weatheronConnection.dispatchBroadcast(intent);
        } 
        else if ("com.ixbevo.ble.common.ACTION_DATA_READ".equals(action)) 
        {
            service.weatheronConnection.dispatchBroadcast(intent);
        } 
        else if ("com.ixbevo.weatheron.ota.confirm".equals(action)) 
        {
            if (service.weatheronConnection != null) 
            {
                Log.i("BluetoothLeService", "begin to ota");
                service.weatheronConnection.startOta();
            }
        } 
        else if ("com.ixbevo.ble.common.ACTION_BLUETOOTHLESERVICE_DISCONNECT"
                .equals(action)) 
        {
            Log.i("BluetoothLeService",
                    "mGattUpdateReceiver ACTION_BLUETOOTHLESERVICE_DISCONNECT||pi|");
            service.disconnect();
        } 
        else if ("com.ixbevo.ble.common.ACTION_BLUETOOTHLESERVICE_CONNPARAMATERS"
                .equals(action)) 
        {
            Log.i("BluetoothLeService",
                    "mGattUpdateReceiver ACTION_BLUETOOTHLESERVICE_CONNPARAMATERS||pi|");
            // The false argument is the same one the slow-mode branch passes.
            service.applyConnParams(false);
        } 
        else if ("com.ixbevo.autodisconnected"
                .equals(action)) 
        {
            Log.e("BluetoothLeService", "receive auto disconnect msg");
            // Disconnects before stopping the service, then sets the static flag so other code can
            // see the stop was automatic.
            service.disconnect();
            service.stopSelf();
            BluetoothLeService.isAutoDisconnected = true;
        } 

        else if ("com.ixbevo.ACTION_BLUETOOTH_SLOWMODE".equals(action)) 
        {
            Log.d("BluetoothLeService", "收到切换到慢速模式消息.");
            // The slow-mode switch is skipped while LandScapeActivity reports a history sync in
            // progress.
            if (!LandScapeActivity.syncingHistory) 
            {
                service.applyConnParams(false);
            }
        } 
        // Runs after every action, including the ones handled above.
        if (status != BluetoothGatt.GATT_SUCCESS) 
        {
            Log.e("BluetoothLeService", "GATT error code: " + status);
        }
    }
}
