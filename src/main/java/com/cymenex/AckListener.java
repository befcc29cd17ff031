/*
 * Callback through which the UDP threads report an acknowledgement value to the app; TimeoutThread
 * reports -1 when none arrived in time.
 */
package com.cymenex;

/**
 * 硬件配置ack接收到通知接口
 */
public interface AckListener {
    void udp_appConfigAck(int ack);
}
