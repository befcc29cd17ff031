/*
 * Counterpart of PayloadCallback for operations whose success carries no value.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACException;

/**
 * Result of a request that hands back nothing.
 */
public interface VoidCallback {
    void success();

    void error(ACException e);
}
