/*
 * Confirm-button handler for the firmware upgrade dialog. It closes the dialog, broadcasts
 * ACTION_OTA_CONFIRM and then shows the progress dialog.
 */
package com.ixbevo.weatheron;

import android.content.DialogInterface;
import android.content.Intent;

import com.ixbevo.utils.BluetoothLeService;

class OtaConfirmDialogListener implements DialogInterface.OnClickListener {
    final WeatherOnActivity owner;
    OtaConfirmDialogListener(WeatherOnActivity owner)
    {
        this.owner = owner;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        Intent intent=new Intent(BluetoothLeService.ACTION_OTA_CONFIRM);

        // The broadcast carries no extras, so receivers can match on the action alone.
        owner.sendBroadcast(intent);
        owner.showOtaProgressDialog();
    }
}
