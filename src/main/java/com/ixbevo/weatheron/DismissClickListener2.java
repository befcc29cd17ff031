package com.ixbevo.weatheron;

import android.content.DialogInterface;

/**
 * Uses dismiss(), not cancel(), so the dialog's OnCancelListener does not fire.
 */
class DismissClickListener2 implements DialogInterface.OnClickListener {

    final WeatherOnActivity activity;

    DismissClickListener2(WeatherOnActivity weatherOnActivity) {
        this.activity = weatherOnActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
