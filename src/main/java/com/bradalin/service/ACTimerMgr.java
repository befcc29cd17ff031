package com.bradalin.service;

/**
 * 定时任务管理器
 */
public interface ACTimerMgr {
}
