/*
 * Rebuilds MonitorRecord objects from a Parcel through MonitorRecord.CREATOR. readRecord starts
 * from the no-argument constructor and overwrites each field in the order writeToParcel writes
 * them, so the two must change together; the filter state keeps its defaults. Because the Creator
 * interface is raw, the overrides return Object and delegate to typed methods.
 */
package com.ixbevo.sensor2;

import android.os.Parcel;
import android.os.Parcelable;

final class MonitorRecordCreator implements Parcelable.Creator {
    MonitorRecordCreator() {
    }

    @Override // android.os.Parcelable.Creator
    public Object createFromParcel(Parcel parcel) {
        return readRecord(parcel);
    }

    @Override // android.os.Parcelable.Creator
    public Object[] newArray(int size) {
        return createArray(size);
    }

    public MonitorRecord readRecord(Parcel parcel) {
        MonitorRecord monitorRecord = new MonitorRecord();
        monitorRecord.temperature = parcel.readDouble();
        monitorRecord.barometerTemperature = parcel.readDouble();
        monitorRecord.humidity = parcel.readDouble();
        monitorRecord.pressure = parcel.readDouble();
        monitorRecord.uvIndex = parcel.readDouble();
        monitorRecord.apparentTemperature = parcel.readDouble();
        monitorRecord.comfortTempF = parcel.readDouble();
        monitorRecord.comfortLevel = parcel.readDouble();
        monitorRecord.comfortPercent = parcel.readDouble();
        monitorRecord.riskPercent = parcel.readDouble();
        monitorRecord.windSpeed = parcel.readDouble();
        monitorRecord.timestamp = parcel.readInt();
        // Only the exact value 1 restores valid as true; any other int gives false.
        if (parcel.readInt() == 1) {
            monitorRecord.valid = true;
        } else {
            monitorRecord.valid = false;
        }
        return monitorRecord;
    }

    public MonitorRecord[] createArray(int size) {
        return new MonitorRecord[size];
    }
}
