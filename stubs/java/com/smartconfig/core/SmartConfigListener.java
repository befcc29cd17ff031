package com.smartconfig.core;

/**
 * Stand-in for the SmartConfig SDK's listener (TI chips). SUCCESS: a device answered.
 */
public interface SmartConfigListener {
    enum Event {
        SUCCESS
    }

    void onSmartConfigEvent(Event event, Exception e);
}
