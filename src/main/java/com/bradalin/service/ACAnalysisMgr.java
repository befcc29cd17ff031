/*
 * Records app-level events and per-device control events; both calls report only success or
 * failure.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.VoidCallback;

/**
 * 用户行为分析管理器
 */
public interface ACAnalysisMgr {
    void writeAppEvent(String opType, VoidCallback callback);

    void writeControlEvent(long deviceId, String cmd, VoidCallback callback);
}
