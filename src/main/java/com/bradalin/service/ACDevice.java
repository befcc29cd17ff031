/*
 * Device record from the binding model, set once by the constructor; only the id and the name have
 * getters.
 */
package com.bradalin.service;

public class ACDevice {
    private String aesKey;
    /**
     * Numeric here, while ACBindMgr calls take the subDomain by name.
     */
    private long subDomainId;
    private long groupId;
    /**
     * deviceId is the id that ACBindMgr device calls take; physicalDeviceId is a separate string
     * id.
     */
    private long deviceId;
    private String physicalDeviceId;
    private String name;
    private long status;
    private long masterDeviceId;

    public ACDevice(String aesKey, long subDomainId, long groupId, long deviceId, String physicalDeviceId,
                    String name, long status, long masterDeviceId) {
        this.aesKey = aesKey;
        this.subDomainId = subDomainId;
        this.groupId = groupId;
        this.deviceId = deviceId;
        this.physicalDeviceId = physicalDeviceId;
        this.name = name;
        this.status = status;
        this.masterDeviceId = masterDeviceId;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public String getName() {
        return name;
    }
}
