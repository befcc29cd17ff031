/*
 * Paired with the result callback in ACFileMgr transfers; percent is a double, so fractions can
 * appear.
 */
package com.bradalin.cloudservice;

/**
 * Progress of a file transfer, in percent.
 */
public interface ProgressCallback {
    void progress(double percent);
}
