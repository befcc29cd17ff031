/*
 * Shows a short Toast at once. It must be called from a thread that has a Looper.
 */
package com.ixbevo.sensor2;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a short message to the user.
 */
public class Notifier {

    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
