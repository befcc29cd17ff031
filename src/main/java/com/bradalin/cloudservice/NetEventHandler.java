/*
 * Single-method listener with no arguments, so the handler must look up any state it needs itself.
 */
package com.bradalin.cloudservice;

/**
 * Told by ACNetworkChangeReceiver after a connectivity change and the local search that follows it.
 */
public interface NetEventHandler {
    void onNetChange();
}
