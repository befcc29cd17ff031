package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Umeng share SDK's entry point: one per process, it keeps the shares made.
 */
public class UMShareAPI {
    private static UMShareAPI instance;
    public final List<ShareAction> shared = new ArrayList<>();

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    /** A share here ends at once, so no share waits for another activity's result. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
