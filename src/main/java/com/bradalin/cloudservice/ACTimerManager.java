/*
 * Timer manager whose only state is the time zone, fixed at construction.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACTimerMgr;

import java.util.TimeZone;

/**
 * Timer tasks of the "zc-timer-task" service, in the time zone given (the phone's by default).
 */
public class ACTimerManager implements ACTimerMgr {
    private TimeZone timeZone;

    /**
     * Takes the default zone at the moment of construction; a later change of the default is not
     * picked up.
     */
    public ACTimerManager() {
        this(TimeZone.getDefault());
    }

    public ACTimerManager(TimeZone timeZone) {
        this.timeZone = timeZone;
    }
}
