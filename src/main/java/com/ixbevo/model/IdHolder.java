package com.ixbevo.model;

/**
 * Wraps one int id, which is set in the constructor and never changes.
 */
public class IdHolder {
    private int id;

    public IdHolder(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
