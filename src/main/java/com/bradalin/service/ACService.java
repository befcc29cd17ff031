package com.bradalin.service;

/**
 * A local stand-in for an app service in test mode; fills resp in place.
 */
public interface ACService {
    void handleMsg(ACMsg req, ACMsg resp);
}
