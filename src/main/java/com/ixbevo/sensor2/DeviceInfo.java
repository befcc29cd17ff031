/*
 * Parcelable value holding device information and battery level. The setters fill the fields one
 * at a time. writeToParcel writes them in a fixed order that DeviceInfoCreator reads back, so
 * adding a field means changing both in step. Only batteryLevel has a getter; the text fields are
 * reached directly by code in the same package, as DeviceInfoCreator does.
 */
package com.ixbevo.sensor2;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The device information and battery level read from the sensor. The eight texts are, in order:
 * system ID, model number, serial number, firmware, hardware and software revision, manufacturer
 * name and IEEE certification data; then the battery level in percent.
 */
public class DeviceInfo implements Parcelable {
    /**
     * Android finds this public static CREATOR field by name when it rebuilds a DeviceInfo from a
     * parcel.
     */
    public static final Parcelable.Creator<DeviceInfo> CREATOR = new DeviceInfoCreator();

    /**
     * Package-private so DeviceInfoCreator can fill the fields without setters.
     */
    String systemId;
    String modelNumber;
    String serialNumber;
    String firmwareRevision;
    String hardwareRevision;
    String softwareRevision;
    String manufacturerName;
    String ieeeCertData;
    /**
     * Stored as a double, although the setter takes an Integer percent.
     */
    double batteryLevel;

    /**
     * Writes in DeviceInfoCreator's order: the eight texts, then the battery level.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(systemId);
        parcel.writeString(modelNumber);
        parcel.writeString(serialNumber);
        parcel.writeString(firmwareRevision);
        parcel.writeString(hardwareRevision);
        parcel.writeString(softwareRevision);
        parcel.writeString(manufacturerName);
        parcel.writeString(ieeeCertData);
        parcel.writeDouble(batteryLevel);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setFirmwareRevision(String firmwareRevision) {
        this.firmwareRevision = firmwareRevision;
    }

    public void setHardwareRevision(String hardwareRevision) {
        this.hardwareRevision = hardwareRevision;
    }

    public void setSoftwareRevision(String softwareRevision) {
        this.softwareRevision = softwareRevision;
    }

    public void setManufacturerName(String manufacturerName) {
        this.manufacturerName = manufacturerName;
    }

    public void setIeeeCertData(String ieeeCertData) {
        this.ieeeCertData = ieeeCertData;
    }

    /**
     * Auto-unboxing throws NullPointerException for a null Integer. Otherwise 75 is stored as
     * 75.0.
     */
    public void setBatteryLevel(Integer batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public double getBatteryLevel() {
        return batteryLevel;
    }
}
