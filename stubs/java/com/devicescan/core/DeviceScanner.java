package com.devicescan.core;

import android.content.Context;

import wificonfig.ConfigBroadcaster;

/**
 * Stand-in for the HF device-scan SDK: sends the credentials through ConfigBroadcaster; the first
 * device to answer is reported by onConnect then onConnectOk, none within 60 s by onConnectTimeOut.
 * The listener may be set after start; it is called on the sending thread.
 */
public class DeviceScanner {
    private static final DeviceScanner instance = new DeviceScanner();
    private volatile Listener listener;
    private ConfigBroadcaster broadcaster;

    public interface Listener {
        void onConnectTimeOut();

        void onConnect(DeviceInfo deviceInfo);

        void onConnectOk();
    }

    public static DeviceScanner getInstance() {
        return instance;
    }

    public void start(String ssid, String password, Context context) {
        stop();
        broadcaster = new ConfigBroadcaster("HF", ssid, password, 60 * 1000, new ConfigBroadcaster.Listener() {
            @Override
            public void onDevice(String physicalId, String ip) {
                if (listener != null) {
                    listener.onConnect(new DeviceInfo(physicalId, physicalId, ip));
                    listener.onConnectOk();
                }
            }

            @Override
            public void onTimeout() {
                if (listener != null) {
                    listener.onConnectTimeOut();
                }
            }
        });
        broadcaster.start();
    }

    public void setCallback(Listener listener) {
        this.listener = listener;
    }

    public void stop() {
        if (broadcaster != null) {
            broadcaster.halt();
            broadcaster = null;
        }
    }
}
