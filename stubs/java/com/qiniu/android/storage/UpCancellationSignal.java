package com.qiniu.android.storage;

/**
 * Stand-in for Qiniu's cancel signal, asked before each part of an upload.
 */
public interface UpCancellationSignal {
    boolean isCancelled();
}
