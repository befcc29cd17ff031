/*
 * Records a device found on the local network: its subdomain id, physical device id and IP
 * address.
 */
package com.bradalin.service;

public class ACDeviceFind {
    private long subDomainId;
    private String physicalDeviceId;
    private String ip;

    public ACDeviceFind(long subId, String ip, String pdid) {
        this.subDomainId = subId;
        this.ip = ip;
        this.physicalDeviceId = pdid;
    }

    public long getSubDomainId() {
        return subDomainId;
    }

    public String getPhysicalDeviceId() {
        return physicalDeviceId;
    }

    public String getIp() {
        return ip;
    }

    @Override
    public int hashCode() {
        // Same identity rule as ACDeviceBind: the hash uses the device id, and equality compares
        // the subdomain id and the device id.
        return physicalDeviceId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // ip is left out of equality, so the same device reported from two addresses counts as one
        // entry in a set.
        if (obj.getClass() == ACDeviceFind.class) {
            ACDeviceFind subDevice = (ACDeviceFind) obj;
            if (subDevice.subDomainId == this.subDomainId && subDevice.physicalDeviceId.equals(this.physicalDeviceId)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "ACDeviceFind{" +
                "subDomainId='" + subDomainId + '\'' +
                ",ip='" + ip + '\'' +
                ", physicalDeviceId='" + physicalDeviceId +
                "'}";
    }
}
