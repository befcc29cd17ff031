package com.ixbevo.model;

import com.ixbevo.sensor2.MonitorRecord;

/**
 * Wraps one MonitorRecord. The reference is fixed at construction and has no setter.
 */
public class ResponseHolder {
    private MonitorRecord response;

    public ResponseHolder(MonitorRecord response) {
        this.response = response;
    }

    public MonitorRecord getResponse() {
        return response;
    }
}
