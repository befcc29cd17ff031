/*
 * Runnable that starts a BLE scan through the BleManagerActivity's service, so bleService must be
 * set by the time it runs.
 */
package com.ixbevo.weatheron;

class DelayedScanStarter implements Runnable {

    final BleManagerActivity bleManagerActivity;

    DelayedScanStarter(BleManagerActivity bleManagerActivity) {
        this.bleManagerActivity = bleManagerActivity;
    }

    @Override
    public void run() {
        bleManagerActivity.bleService.scanLeDevice(true);
    }
}
