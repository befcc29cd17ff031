/*
 * Routes messages for the landscape activity by their what code: 0 passes a location result on, 1
 * shows the upgrade dialog, 2 shows an already-latest toast and 31 broadcasts the Bluetooth
 * slow-mode action. Messages are dropped once the weakly held owner activity is gone.
 */
package com.ixbevo.weatheron;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;

import com.baidu.location.BDLocation;
import com.ixbevo.utils.AppUtils;
import com.ixbevo.utils.BluetoothLeService;

class LandScapeHandler extends AppUtils.WeakActivityHandler{
    final LandScapeActivity activity;

    LandScapeHandler(LandScapeActivity activity, Activity ownerActivity){
        super(ownerActivity);
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        Activity act = activityRef.get();
        if(act == null){
            return;
        }

        switch (msg.what){
            case 0:
                // Location results must be a BDLocation; anything else is ignored.
                if(msg.obj == null || !(msg.obj instanceof BDLocation)){
                    return;
                }
                BDLocation loc = (BDLocation) msg.obj;
                activity.updateLocation(loc);
                break;
            case 1:
                // obj is the install URL posted by UpdateCheckThread with what 1; it is trimmed
                // before the dialog gets it.
                activity.showUpgradeDialog(msg.obj.toString().trim());
                break;
            case 2:
                // Only reaches here when UpdateCheckThread was built with notifyIfLatest set.
                activity.showToast("您已经是最新版本!");
                break;
            // what 31 comes from RippleTouchListener after 30 s of hurried connection interval:
            // the service puts the link back on slow parameters.
            case 31:
                act.sendBroadcast(new Intent(BluetoothLeService.ACTION_BLUETOOTH_SLOWMODE));
                break;
            default:
                break;
        }

    }
}
