/*
 * Dialog confirm handler that dismisses the dialog before launching the browser, so the dialog is
 * already closed when the page opens.
 */
package com.ixbevo.weatheron;

import android.app.Activity;
import android.content.DialogInterface;

import com.ixbevo.utils.AppUtils;

/**
 * The url is handed to openBrowser as the page to open.
 */
class ConfirmClickListener implements DialogInterface.OnClickListener {

    final Activity activity;
    final String url;

    ConfirmClickListener(Activity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        AppUtils.openBrowser(activity, url);
    }
}
