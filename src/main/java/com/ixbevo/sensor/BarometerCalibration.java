/*
 * Single enum instance sharing calibration values across threads. Each field is volatile on its
 * own, not updated atomically as a group.
 */
package com.ixbevo.sensor;

import java.util.List;

public enum BarometerCalibration {
    INSTANCE;

    public volatile int sensorType;
    public volatile List<Integer> firstCoefficients;
    public volatile List<Integer> secondCoefficients;
    public volatile double scale;
}
