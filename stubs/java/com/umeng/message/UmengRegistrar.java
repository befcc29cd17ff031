package com.umeng.message;

import android.content.Context;

/**
 * Stand-in for Umeng push's registrar: the device token PushAgent got when first enabled, or "".
 */
public class UmengRegistrar {

    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PushAgent.PREFS, Context.MODE_PRIVATE).getString("registrationId", "");
    }
}
