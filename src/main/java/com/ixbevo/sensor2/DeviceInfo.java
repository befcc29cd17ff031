package com.ixbevo.sensor2;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The device information and battery level read from the sensor. The eight texts are, in order:
 * system ID, model number, serial number, firmware, hardware and software revision, manufacturer
 * name and IEEE certification data; value is the battery level in percent.
 */
public class DeviceInfo implements Parcelable {
    public static final Parcelable.Creator<DeviceInfo> CREATOR = new RecordCreator();

    String text1;
    String text2;
    String text3;
    String text4;
    String text5;
    String text6;
    String text7;
    String text8;
    double value;

    /**
     * Writes in RecordCreator's order: the eight texts, then the battery level.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(text1);
        parcel.writeString(text2);
        parcel.writeString(text3);
        parcel.writeString(text4);
        parcel.writeString(text5);
        parcel.writeString(text6);
        parcel.writeString(text7);
        parcel.writeString(text8);
        parcel.writeDouble(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setSystemId(String systemId) {
        this.text1 = systemId;
    }

    public void setModelNumber(String modelNumber) {
        this.text2 = modelNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.text3 = serialNumber;
    }

    public void setFirmwareRevision(String firmwareRevision) {
        this.text4 = firmwareRevision;
    }

    public void setHardwareRevision(String hardwareRevision) {
        this.text5 = hardwareRevision;
    }

    public void setSoftwareRevision(String softwareRevision) {
        this.text6 = softwareRevision;
    }

    public void setManufacturerName(String manufacturerName) {
        this.text7 = manufacturerName;
    }

    public void setIeeeCertData(String ieeeCertData) {
        this.text8 = ieeeCertData;
    }

    public void setBatteryLevel(Integer batteryLevel) {
        this.value = batteryLevel;
    }

    public double getBatteryLevel() {
        return value;
    }
}
