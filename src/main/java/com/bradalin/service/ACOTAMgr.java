/*
 * Update checks either by deviceId or by an ACOTACheckInfo for Bluetooth devices, both yielding
 * ACOTAUpgradeInfo; confirmUpdate passes back the chosen newVersion.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;

/**
 * OTA升级管理器
 */
public interface ACOTAMgr {
    void checkUpdate(String serviceId, long deviceId, PayloadCallback<ACOTAUpgradeInfo> callback);

    void confirmUpdate(String serviceId, long deviceId, String newVersion, VoidCallback callback);

    void checkBluetoothUpdate(String serviceId, ACOTACheckInfo checkInfo, PayloadCallback<ACOTAUpgradeInfo> callback);
}
