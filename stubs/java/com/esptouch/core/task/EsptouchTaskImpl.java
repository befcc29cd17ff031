package com.esptouch.core.task;

import android.content.Context;

import wificonfig.ConfigBroadcaster;

/**
 * Stand-in for the ESP-Touch SDK's task (ESP8266 chips): start returns at once and sends the SSID
 * and password through ConfigBroadcaster until stopped.
 */
public class EsptouchTaskImpl implements EsptouchTask {
    private final ConfigBroadcaster broadcaster;

    public EsptouchTaskImpl(String ssid, String bssid, String password, boolean hidden, Context context) {
        broadcaster = new ConfigBroadcaster("ESP", ssid, password, Long.MAX_VALUE, null);
    }

    @Override
    public void start(int expectCount) {
        broadcaster.start();
    }

    @Override
    public void stop() {
        broadcaster.halt();
    }
}
