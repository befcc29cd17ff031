/*
 * A plain value object: the sender builds it with a progress number and receivers read it with
 * getProgress. No range is checked.
 */
package com.ixbevo.model;

/**
 * Wraps one int progress, which is set in the constructor and never changes.
 */
public class HistoryProgressEvent {
    private int progress;

    public HistoryProgressEvent(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }
}
