package com.h.wifiprobe;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.smartlink.wifiprobe.Prober;
import com.smartlink.wifiprobe.ProberType;

import wificonfig.ConfigBroadcaster;

/**
 * Stand-in for the wifiprobe SDK's factory (WM chips). Its prober takes the SSID from the phone's
 * current Wi-Fi connection and sends it with the password through ConfigBroadcaster until stopped.
 */
public class ProberFactory {

    public Prober create(ProberType type, final Context context) {
        return new Prober() {
            private ConfigBroadcaster broadcaster;

            @Override
            public void sendPassword(String password) {
                stop();
                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                String ssid = wifi.getConnectionInfo().getSSID().replace("\"", "");
                broadcaster = new ConfigBroadcaster("WM", ssid, password, Long.MAX_VALUE, null);
                broadcaster.start();
            }

            @Override
            public void stop() {
                if (broadcaster != null) {
                    broadcaster.halt();
                    broadcaster = null;
                }
            }
        };
    }
}
