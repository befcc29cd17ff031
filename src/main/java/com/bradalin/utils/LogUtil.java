/*
 * Thin wrapper that sends debug messages to Android's Log under the caller's tag.
 */
package com.bradalin.utils;

import android.util.Log;

public class LogUtil {
    /**
     * A null message is logged as "null" instead of making Log throw.
     */
    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
