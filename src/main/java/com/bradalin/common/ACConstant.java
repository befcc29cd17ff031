/*
 * Process-wide static holder that ACDeviceNoNetManager writes on the main thread after each
 * successful local search.
 */
package com.bradalin.common;

import com.bradalin.service.ACDeviceFind;

import java.util.List;

public class ACConstant {
    /**
     * Devices answering the last local search; null until a search has run.
     */
    public static List<ACDeviceFind> deviceFinds;
}
