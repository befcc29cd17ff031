package com.smartlink.wifiprobe;

/**
 * Stand-in for the wifiprobe SDK's transport choice.
 */
public enum ProberType {
    UDP
}
