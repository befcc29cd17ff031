package com.ixbevo.weatheron;

import android.content.DialogInterface;

import com.ixbevo.utils.AppUtils;

/**
 * The message is handed to openBrowser as the page to open.
 */
class ConfirmClickListener implements DialogInterface.OnClickListener {

    final WeatherOnActivity activity;
    final String message;

    ConfirmClickListener(WeatherOnActivity weatherOnActivity, String message) {
        this.activity = weatherOnActivity;
        this.message = message;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The dialog is dismissed before the browser opens, so it is not left showing behind it.
        dialogInterface.dismiss();
        AppUtils.openBrowser(activity, message);
    }
}
