/*
 * Value object carrying a showType code chosen by the sender. The constructor accepts any int
 * without checking it.
 */
package com.ixbevo.model;

/**
 * Wraps one int showType, which is fixed at construction and has no setter.
 */
public class SwitchToDetailEvent {
    private int showType;

    public SwitchToDetailEvent(int showType) {
        this.showType = showType;
    }

    public int getShowType() {
        return showType;
    }
}
