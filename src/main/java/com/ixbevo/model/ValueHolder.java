package com.ixbevo.model;

/**
 * Wraps one int value, which is fixed at construction and has no setter.
 */
public class ValueHolder {
    private int value;

    public ValueHolder(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
