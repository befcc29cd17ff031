/*
 * Device record inside a home, built from the service's listing; status is its only mutable field.
 */
package com.bradalin.service;

/**
 * A device in a home. status is set only by the WithStatus listings (2 or 3 when the device also
 * answered the last local search).
 */
public class ACUserDevice {
    private long deviceId;
    private long owner;
    private String name;
    private long subDomainId;
    private String aesKey;
    private String physicalDeviceId;
    /**
     * gatewayDeviceId and rootId are kept as the service sends them, with no meaning applied here.
     */
    private long gatewayDeviceId;
    private long rootId;
    /**
     * Not a constructor argument, so it stays 0 until setStatus is called, as in the plain
     * listings.
     */
    private int status;

    public ACUserDevice(long deviceId, long owner, String name, long subDomainId, String aesKey,
                        String physicalDeviceId, long gatewayDeviceId, long rootId) {
        this.deviceId = deviceId;
        this.owner = owner;
        this.name = name;
        this.subDomainId = subDomainId;
        this.aesKey = aesKey;
        this.physicalDeviceId = physicalDeviceId;
        this.gatewayDeviceId = gatewayDeviceId;
        this.rootId = rootId;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public String getPhysicalDeviceId() {
        return physicalDeviceId;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Written after construction by the WithStatus listings, with no range check.
     */
    public void setStatus(int status) {
        this.status = status;
    }
}
