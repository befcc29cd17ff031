/*
 * Value object passing one MonitorRecord reference to receivers. The constructor stores whatever
 * it is given, including null, without copying it.
 */
package com.ixbevo.model;

import com.ixbevo.sensor2.MonitorRecord;

/**
 * Wraps one MonitorRecord. The reference is fixed at construction and has no setter.
 */
public class MonitorEvent {
    private MonitorRecord record;

    public MonitorEvent(MonitorRecord record) {
        this.record = record;
    }

    public MonitorRecord getRecord() {
        return record;
    }
}
