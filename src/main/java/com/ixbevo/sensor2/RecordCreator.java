package com.ixbevo.sensor2;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Untyped creator; newArray hands back a DeviceInfo[] typed as Object[].
 */
final class RecordCreator implements Parcelable.Creator {
    RecordCreator() {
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
        record.text1 = parcel.readString();
        record.text2 = parcel.readString();
        record.text3 = parcel.readString();
        record.text4 = parcel.readString();
        record.text5 = parcel.readString();
        record.text6 = parcel.readString();
        record.text7 = parcel.readString();
        record.text8 = parcel.readString();
        record.value = parcel.readDouble();
        return record;
    }

    public DeviceInfo[] createArray(int size) {
        return new DeviceInfo[size];
    }
}
