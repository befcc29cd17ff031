/*
 * Dialog button handler that closes the dialog, broadcasts the OTA-confirm action for the
 * Bluetooth service and then shows the activity's OTA progress dialog.
 */
package com.ixbevo.weatheron;

import android.content.DialogInterface;
import android.content.Intent;

import com.ixbevo.utils.BluetoothLeService;

class OtaConfirmListener implements DialogInterface.OnClickListener {
    final LandScapeActivity activity;

    OtaConfirmListener(LandScapeActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        Intent startUpgrade = new Intent(BluetoothLeService.ACTION_OTA_CONFIRM);
        activity.sendBroadcast(startUpgrade);
        activity.showOtaProgressDialog();
    }
}
