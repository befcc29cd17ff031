/*
 * Pairs a Bluetooth device with a signal strength; the device is fixed at construction while the
 * RSSI can be replaced through setRssi.
 */
package com.ixbevo.utils;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;

public class BleDevice implements Serializable 
{
    private BluetoothDevice device;
    private int rssi;

    public BleDevice(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
    
    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
