package com.devicescan.core;

/**
 * Stand-in for the HF device-scan SDK's found device: the physical id the device answered with
 * (as name and mac) and its address.
 */
public class DeviceInfo {
    private String name;
    private String mac;
    private String ip;

    public DeviceInfo(String name, String mac, String ip) {
        this.name = name;
        this.mac = mac;
        this.ip = ip;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    public String getIp() {
        return ip;
    }
}
