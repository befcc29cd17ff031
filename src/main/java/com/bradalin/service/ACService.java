/*
 * Counterpart of ACDeviceStub for app services, working on ACMsg instead of ACDeviceMsg.
 */
package com.bradalin.service;

/**
 * Answers messages to an app service locally in test mode (see AC.addServiceStub); fills resp in
 * place.
 */
public interface ACService {
    void handleMsg(ACMsg req, ACMsg resp);
}
