package com.ixbevo.model;

/**
 * Wraps one int count, which is fixed at construction and has no setter.
 */
public class CountHolder {
    private int count;

    public int getCount(){
        return count;
    }

    public CountHolder(int count) {
        this.count = count;
    }
}
