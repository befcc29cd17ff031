/*
 * Runnable that starts a BLE scan through BleManActivity's service, which must be bound when it
 * runs.
 */
package com.ixbevo.weatheron;

class ScanStartTask implements Runnable {

    final BleManActivity bleActivity;

    ScanStartTask(BleManActivity bleActivity) {
        this.bleActivity = bleActivity;
    }

    @Override
    public void run() {
        bleActivity.bleService.scanLeDevice(true);
    }
}
