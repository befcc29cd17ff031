package com.ixbevo.weatheron;

import android.app.Activity;
import android.content.DialogInterface;

import com.ixbevo.utils.AppUtils;

/**
 * The message is handed to openBrowser as the page to open.
 */
class ConfirmClickListener implements DialogInterface.OnClickListener {

    final Activity activity;
    final String message;

    ConfirmClickListener(Activity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The dialog is dismissed before the browser opens, so it is not left showing behind it.
        dialogInterface.dismiss();
        AppUtils.openBrowser(activity, message);
    }
}
