package com.esptouch.core.task;

/**
 * Stand-in for the ESP-Touch SDK's task type (ESP8266 chips).
 */
public interface EsptouchTask {
    void start(int expectCount);

    void stop();
}
