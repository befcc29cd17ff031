/*
 * Dialog button handler that cancels the dialog it belongs to, which also runs any cancel listener
 * set on that dialog.
 */
package com.ixbevo.weatheron;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

    final WeatherOnActivity activity;

    CancelClickListener(WeatherOnActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}
