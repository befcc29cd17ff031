/*
 * Immutable check request built for ACOTAMgr.checkBluetoothUpdate.
 */
package com.bradalin.service;

import com.bradalin.common.ACConfiguration;

/**
 * What a Bluetooth device reports for an update check: its physical id and firmware version.
 * channel and batch stay unset; regional is the SDK's.
 */
public class ACOTACheckInfo {
    private String physicalDeviceId;
    private String version;
    private String channel;
    private String batch;
    private int regional;

    /**
     * No check is made on the id or the version; nulls are stored as given.
     */
    public ACOTACheckInfo(String physicalDeviceId, String version) {
        this.physicalDeviceId = physicalDeviceId;
        this.version = version;
        // Read once here, so a later change to the SDK's regional setting does not reach existing
        // instances.
        this.regional = ACConfiguration.getRegional();
    }

    public String getPhysicalDeviceId() {
        return physicalDeviceId;
    }

    public String getVersion() {
        return version;
    }

    public String getChannel() {
        return channel;
    }

    public String getBatch() {
        return batch;
    }

    public int getRegional() {
        return regional;
    }
}
