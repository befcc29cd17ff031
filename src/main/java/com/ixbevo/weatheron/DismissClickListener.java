/*
 * Closes the dialog whenever any of its buttons is pressed, whatever index i is passed.
 */
package com.ixbevo.weatheron;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Uses dismiss(), not cancel(), so the dialog's OnCancelListener does not fire.
 */
class DismissClickListener implements DialogInterface.OnClickListener {

    final Activity activity;

    DismissClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
