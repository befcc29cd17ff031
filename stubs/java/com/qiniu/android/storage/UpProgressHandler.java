package com.qiniu.android.storage;

/**
 * Stand-in for Qiniu's progress listener: percent is the fraction sent, 0 to 1.
 */
public interface UpProgressHandler {
    void progress(String key, double percent);
}
