/*
 * Registered per subDomain through ACBindMgr.addDeviceStub.
 */
package com.bradalin.service;

/**
 * Answers device messages locally in test mode; fills resp in place.
 */
public interface ACDeviceStub {
    void handleControlMsg(String subDomain, ACDeviceMsg req, ACDeviceMsg resp);
}
