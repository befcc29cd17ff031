package com.mxchip.easylink;

import android.content.Context;

import wificonfig.ConfigBroadcaster;

/**
 * Stand-in for MXCHIP's EasyLink SDK: sends the credentials through ConfigBroadcaster until
 * stopped; the first device to answer goes to the listener, on the sending thread.
 */
public class EasyLinkAPI {
    private ConfigBroadcaster broadcaster;

    public EasyLinkAPI(Context context) {
    }

    public void startFTC(String ssid, String password, final FTCListener listener) {
        stopEasyLink();
        broadcaster = new ConfigBroadcaster("MX", ssid, password, Long.MAX_VALUE, new ConfigBroadcaster.Listener() {
            @Override
            public void onDevice(String physicalId, String ip) {
                listener.onFTCfinished(ip, physicalId);
            }

            @Override
            public void onTimeout() {
            }
        });
        broadcaster.start();
    }

    public void stopEasyLink() {
        if (broadcaster != null) {
            broadcaster.halt();
            broadcaster = null;
        }
    }
}
