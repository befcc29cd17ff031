/*
 * Holds the preference keys for the bound device's name and address, scene lists and unit
 * settings, and saves a bound device through AppUtils.savePreference.
 */
package com.ixbevo.utils;

import android.content.Context;

public final class BleBindHelper {

    public static boolean enabled = false;

    /**
     * SP中的绑定状态key
     */
    public static final String stateNameKey = "BM_STATE_NAME";
    public static final String stateAddrKey = "BM_STATE_ADDR";
    public static final String sceneListsKey = "SCENE_LISTS";

    // 配置
    public static final String unitTempKey = "SP_UNIT_TEMP";
    public static final String unitPressureKey = "SP_UNIT_PRESURE";

    /**
     * 空串
     */
    private static final String emptyValue = "";

    /**
     * Writes the name and address under separate keys; ScanTimeoutTask reads the address key to
     * decide whether to restart scanning.
     */
    public static void saveBoundDevice(Context ctx, String name, String addr) {
        AppUtils.savePreference(ctx, stateNameKey, name);
        AppUtils.savePreference(ctx, stateAddrKey, addr);
    }

}
