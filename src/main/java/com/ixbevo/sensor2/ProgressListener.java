/*
 * Callbacks ProgressTimer makes on its timer thread: onProgress with elapsed seconds, then
 * onComplete.
 */
package com.ixbevo.sensor2;

public abstract class ProgressListener {
    protected abstract void onComplete();
    protected abstract void onProgress(int sec);
}
