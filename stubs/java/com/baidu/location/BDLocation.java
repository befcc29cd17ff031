package com.baidu.location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the Baidu location SDK's fix. Built by LocationClient from the system properties the
 * run or test sets (see LocationClient); what the stand-in doesn't measure (speed, height...) is 0.
 */
public class BDLocation {
    private final String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    private final int locType;
    private final double latitude;
    private final double longitude;
    private final String city;
    private final String addrStr;

    BDLocation(boolean withAddress) {
        // No fix given: 62, "no basis for a location".
        locType = Integer.parseInt(System.getProperty("baidu.location.locType", "62"));
        latitude = Double.parseDouble(System.getProperty("baidu.location.latitude", "0"));
        longitude = Double.parseDouble(System.getProperty("baidu.location.longitude", "0"));
        city = withAddress ? System.getProperty("baidu.location.city") : null;
        addrStr = withAddress ? System.getProperty("baidu.location.addr") : null;
    }

    public String getTime() {
        return time;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Radius, speed, satellites, altitude, direction and operator are always 0 in this stub; the
     * SDK fills them from the fix, e.g. the accuracy radius in metres.
     */
    public float getRadius() {
        return 0;
    }

    public float getSpeed() {
        return 0;
    }

    public int getSatelliteNumber() {
        return 0;
    }

    public double getAltitude() {
        return 0;
    }

    public float getDirection() {
        return 0;
    }

    public String getCity() {
        return city;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public int getOperators() {
        return 0;
    }
}
