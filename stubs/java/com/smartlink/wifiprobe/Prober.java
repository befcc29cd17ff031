package com.smartlink.wifiprobe;

/**
 * Stand-in for the wifiprobe SDK's prober: sends the password of the network the phone is on.
 */
public interface Prober {
    void sendPassword(String password);

    void stop();
}
