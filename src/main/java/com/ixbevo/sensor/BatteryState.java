package com.ixbevo.sensor;

import java.util.List;

public enum  BatteryState {
    INSTANCE;

    public volatile int lastLevel;
    public volatile List<Integer> recentLevels;
    public volatile List<Integer> historyLevels;
    public volatile double scale;
}
