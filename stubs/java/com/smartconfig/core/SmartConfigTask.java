package com.smartconfig.core;

import wificonfig.ConfigBroadcaster;

/**
 * Stand-in for the SmartConfig SDK's task (TI chips): sends the SSID and password through
 * ConfigBroadcaster until stopped; the other arguments are accepted and not used. A device's answer
 * is reported as Event.SUCCESS on the sending thread.
 */
public class SmartConfigTask {
    private final ConfigBroadcaster broadcaster;

    public SmartConfigTask(final SmartConfigListener listener, byte[] freeData, String password, byte[] key,
                           String gatewayIp, String ssid, byte flags, String deviceName) {
        broadcaster = new ConfigBroadcaster("TI", ssid, password, Long.MAX_VALUE, new ConfigBroadcaster.Listener() {
            @Override
            public void onDevice(String physicalId, String ip) {
                listener.onSmartConfigEvent(SmartConfigListener.Event.SUCCESS, null);
            }

            @Override
            public void onTimeout() {
            }
        });
    }

    public void start() {
        broadcaster.start();
    }

    public void stop() {
        broadcaster.halt();
    }
}
