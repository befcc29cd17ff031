/*
 * Two-method callback used where the result is a raw ACMsg reply rather than a typed value.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;

/**
 * Outcome of one ACServiceClient request: the reply message, or the failure that kept it from
 * arriving.
 */
public interface ACMsgListener {
    void finish(ACMsg msg);

    void error(ACException e);
}
