package com.mxchip.easylink;

/**
 * Stand-in for MXCHIP EasyLink's listener: onFTCfinished gets the configured device's address and
 * name. isSmallMTU is never called by the stand-in.
 */
public interface FTCListener {
    void onFTCfinished(String addressHostName, String endPointHostName);

    void isSmallMTU(int mtu);
}
