/*
 * Table-change push: connect sets up the channel, watch and unwatch choose tables by ACPushTable,
 * and onReceive registers the callback for each ACPushReceive.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;

/**
 * 推送管理器: watches cloud tables over the app gateway
 */
public interface ACPushMgr {
    void connect(VoidCallback callback);

    void watch(ACPushTable acPushTable, VoidCallback callback);

    void unwatch(ACPushTable acPushTable, VoidCallback callback);

    void onReceive(PayloadCallback<ACPushReceive> callback);
}
