/*
 * Value object pairing a subdomain id with a physical device id; equality covers both, so bindings
 * can be kept in hash-based collections.
 */
package com.bradalin.service;

public class ACDeviceBind {

    private long subDomainId;
    private String physicalDeviceId;

    public ACDeviceBind(long subDomainId, String physicalDeviceId){
        this.subDomainId = subDomainId;
        this.physicalDeviceId = physicalDeviceId;
    }

    public long getSubDomainId() {
        return subDomainId;
    }

    public void setSubDomainId(long subDomainId) {
        this.subDomainId = subDomainId;
    }

    public String getPhysicalDeviceId() {
        return physicalDeviceId;
    }

    public void setPhysicalDeviceId(String physicalDeviceId) {
        this.physicalDeviceId = physicalDeviceId;
    }

    @Override
    public int hashCode() {
        // Hashes only the device id, which equal objects always share, so this stays consistent
        // with equals. physicalDeviceId must be non-null here and in equals.
        return physicalDeviceId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) return true;
        // Requires an exact class match, so a subclass instance never equals an ACDeviceBind.
        if(obj.getClass() == ACDeviceBind.class){
            ACDeviceBind subDevice = (ACDeviceBind)obj;
            if(subDevice.subDomainId == this.subDomainId && subDevice.physicalDeviceId.equals(this.physicalDeviceId)){
                return true;
            }else{
                return false;
            }
        }else{
            return false;
        }
    }

    @Override
    public String toString() {
        return "ACDeviceBind{" +
                "subDomainId=" + subDomainId+
                ", physicalDeviceId='" + physicalDeviceId +
                "'}";
    }
}
