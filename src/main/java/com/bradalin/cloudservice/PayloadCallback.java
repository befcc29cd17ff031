/*
 * Generic over the result type, so one interface serves Boolean, Long, list and record results
 * alike.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACException;

/**
 * Result of a request that hands back a value.
 */
public interface PayloadCallback<T> {
    void success(T result);

    void error(ACException e);
}
