/*
 * Rebuilds DeviceInfo from a parcel for Android's Parcelable machinery. createFromParcel and
 * newArray forward to the typed readRecord and createArray. It writes the package-private fields
 * directly, so it must stay in the same package as DeviceInfo.
 */
package com.ixbevo.sensor2;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Untyped creator; newArray hands back a DeviceInfo[] typed as Object[].
 */
final class DeviceInfoCreator implements Parcelable.Creator {
    DeviceInfoCreator() {
    }

    @Override // android.os.Parcelable.Creator
    public Object createFromParcel(Parcel parcel) {
        return readRecord(parcel);
    }

    @Override // android.os.Parcelable.Creator
    public Object[] newArray(int size) {
        return createArray(size);
    }

    /**
     * Parcel reads are positional: the parcel must hold eight strings and then one double, in
     * exactly this order.
     */
    public DeviceInfo readRecord(Parcel parcel) {
        DeviceInfo record = new DeviceInfo();
        record.systemId = parcel.readString();
        record.modelNumber = parcel.readString();
        record.serialNumber = parcel.readString();
        record.firmwareRevision = parcel.readString();
        record.hardwareRevision = parcel.readString();
        record.softwareRevision = parcel.readString();
        record.manufacturerName = parcel.readString();
        record.ieeeCertData = parcel.readString();
        // The double is read last, matching writeToParcel. Reading in any other order would put
        // data into the wrong fields.
        record.batteryLevel = parcel.readDouble();
        return record;
    }

    public DeviceInfo[] createArray(int size) {
        // The array elements start null.
        return new DeviceInfo[size];
    }
}
