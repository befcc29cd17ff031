/*
 * Dialog button handler that only cancels the dialog its button belongs to, whichever button was
 * pressed.
 */
package com.ixbevo.weatheron;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnClickListener {
    final LandScapeActivity activity;
    DialogCancelListener(LandScapeActivity activity)
    {
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
