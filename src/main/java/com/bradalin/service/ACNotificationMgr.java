/*
 * Push notifications through the Umeng message library: setup, per-user aliases keyed by userId,
 * handlers for messages and clicks, the device token, and turning notifications off.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.VoidCallback;
import com.umeng.message.UHandler;
import com.umeng.message.UmengNotificationClickHandler;

/**
 * 通知管理器
 */
public interface ACNotificationMgr {
    void init();

    void addAlias(Long userId, VoidCallback callback);

    void removeAlias(Long userId, VoidCallback callback);

    void setMessageHandler(UHandler handler);

    void setNotificationClickHandler(UmengNotificationClickHandler handler);

    String getDeviceToken();

    void disableNotification();
}
